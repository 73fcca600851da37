/*
 * Keeps a folder of records, one file per id, and returns them all as a single JSON object. all
 * reads every ".json" file whose name is a valid id, in name order, and keys each by that id. put
 * writes through a temporary file and renames it into place, and remove deletes one file. Both
 * report "ok", "error" or, for put only, "full". All three lock on the instance, so their calls
 * never overlap.
 */
package app.dormevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Stores each record as its own UTF-8 JSON file, named by record id. */
final class Records {
    private final File dir;
    Records(File dir) { this.dir = dir; }

    /**
     * The whole id must match, so "meta", "m_1234-56" and "m_1234-56_7" pass, and an id can never
     * hold a path separator.
     */
    static boolean validId(String id) {
        return id != null && id.matches("meta|m_[0-9]{4}-[0-9]{2}(_[0-9]{1,4})?");
    }

    synchronized String all() throws IOException {
        if (!dir.exists()) return "{}";
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Records folder cannot be read");
        Arrays.sort(files);
        StringBuilder out = new StringBuilder("{");
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".json")) continue;
            String id = name.substring(0, name.length() - 5);
            if (!validId(id)) continue;
            if (out.length() > 1) out.append(',');
            out.append('"').append(id).append("\":").append(read(file));
        }
        return out.append('}').toString();
    }

    synchronized String put(String id, String value) {
        if (!validId(id) || value == null || value.isEmpty()) return "error";
        if (!dir.isDirectory() && !dir.mkdirs()) return "error";
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        File tmp = new File(dir, id + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                // Forces the bytes to the device before the rename makes them visible under the
                // ".json" name.
                out.getFD().sync();
            }
            if (!tmp.renameTo(new File(dir, id + ".json")))
                throw new IOException("Rename failed");
            return "ok";
        } catch (IOException error) {
            tmp.delete();
            // "full" means usable space is under the record size plus 1,000,000 bytes. For
            // example, a 500-byte record with 800,000 bytes free gives "full".
            return dir.getUsableSpace() < bytes.length + 1_000_000L ? "full" : "error";
        }
    }

    synchronized String remove(String id) {
        if (!validId(id)) return "error";
        File file = new File(dir, id + ".json");
        // A missing file counts as removed.
        return !file.exists() || file.delete() ? "ok" : "error";
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            if (out.size() == 0) throw new IOException("Empty record " + file.getName());
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16_384];
        for (int count; (count = in.read(buffer)) > 0;) out.write(buffer, 0, count);
    }
}
