/*
 * Checks the bridge's file export. saveFile should insert a Downloads entry, stream the text into
 * it, clear the pending flag and then report to the page through a hisaabSaved callback keyed by
 * the request id. Unusable requests get either an "unavailable" answer or no answer at all.
 */
package app.dormevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class ExportTest extends AppTest {

    @Test
    public void savesToDownloadsAndTellsThePage() {
        MainActivity activity = start().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream for the inserted row whose URI ends in id 1,
        // so the written bytes can be read back.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);

        bridge(activity).saveFile("42", "hisaab-2026-12-24.csv", "date,note,amount\r\n");

        ContentValues made = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("hisaab-2026-12-24.csv", made.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/csv", made.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("date,note,amount\r\n", written.toString(StandardCharsets.UTF_8));
        // An update that sets IS_PENDING to 0 shows the entry was published after the bytes were
        // written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("window.hisaabSaved && hisaabSaved('42','saved')", lastScript(activity));
    }

    @Test
    public void emptyContentsAreUnavailableAndBadIdsGetNoAnswer() {
        MainActivity activity = start().get();
        // Empty contents produce an "unavailable" answer without inserting anything.
        bridge(activity).saveFile("43", "hisaab-2026-12-24.json", "");
        assertEquals("window.hisaabSaved && hisaabSaved('43','unavailable')", lastScript(activity));
        // An id holding quotes and an id of ten digits both get no answer: the last script is
        // still the one for 43, and the insert count stays zero.
        bridge(activity).saveFile("1');x('", "hisaab-2026-12-24.json", "{}");
        bridge(activity).saveFile("1234567890", "hisaab-2026-12-24.json", "{}");
        assertEquals("window.hisaabSaved && hisaabSaved('43','unavailable')", lastScript(activity));
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
