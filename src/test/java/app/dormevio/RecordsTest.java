/*
 * Exercises the bridge's record store under files/records. put and remove answer "ok" or "error".
 * readAll returns "ok:" followed by a JSON object that maps each stored id to its value, inserted
 * exactly as it was given.
 */
package app.dormevio;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RecordsTest extends AppTest {

    @Test
    public void putReadAllRemoveRoundTrip() {
        MainActivity.Bridge bridge = bridge(start().get());
        String entry = "{\"date\":\"2026-12-24\",\"note\":\"tea\",\"amount\":-3}";
        assertEquals("ok", bridge.put("m_2026-12_1", entry));
        assertEquals("ok", bridge.put("meta", "{\"light\":true}"));
        // Values appear unquoted and exactly as written, so readAll joins the stored text rather
        // than re-encoding it as strings.
        assertEquals("ok:{\"m_2026-12_1\":" + entry + ",\"meta\":{\"light\":true}}", bridge.readAll());
        assertEquals("ok", bridge.remove("m_2026-12_1"));
        assertEquals("ok:{\"meta\":{\"light\":true}}", bridge.readAll());
    }

    @Test
    public void badIdsAndEmptyValuesAreRefused() {
        MainActivity.Bridge bridge = bridge(start().get());
        // The refused cases are an id with a path prefix, an id with a five-digit counter, an
        // empty value, and removing "records". readAll then shows that nothing was stored.
        assertEquals("error", bridge.put("../m_2026-12_1", "{}"));
        assertEquals("error", bridge.put("m_2026-12_10000", "{}"));
        assertEquals("error", bridge.put("meta", ""));
        assertEquals("error", bridge.remove("records"));
        assertEquals("ok:{}", bridge.readAll());
    }

    @Test
    public void otherFilesAreSkippedAndAnEmptyRecordIsAnError() throws Exception {
        MainActivity activity = start().get();
        MainActivity.Bridge bridge = bridge(activity);
        bridge.put("m_2026-12", "[]");
        File dir = new File(activity.getFilesDir(), "records");
        // readAll skips files that lack a known id name with a .json ending. An empty meta.json
        // has a valid name but no content, so it turns the whole read into "error".
        new File(dir, "m_2026-12_2.tmp").createNewFile();
        new File(dir, "notes.json").createNewFile();
        new File(dir, "meta.txt").createNewFile();
        assertEquals("ok:{\"m_2026-12\":[]}", bridge.readAll());
        new File(dir, "meta.json").createNewFile();
        assertEquals("error", bridge.readAll());
    }
}
