import java.io.InputStream;
import java.util.Hashtable;

/**
 * The string table: block n of a pack is the UTF-8 file n.txt of the pack's folder, one key=value
 * a line. A "\n" in a value stands for a line break.
 */
public final class Strings {
    static Hashtable table = new Hashtable();

    public static String get(String key) {
        String value = (String) table.get(key);
        return value != null ? value : key;
    }

    public static void load(String pack, int block) {
        String text = readText(ImageLoader.folderOf(pack) + "/" + block + ".txt");
        if (text != null) {
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                int eq = line.indexOf('=');
                if (eq > 0) {
                    table.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                }
                start = end + 1;
            }
        }
    }

    /** The UTF-8 text of a resource; null when it is missing, so a missing table leaves every key showing as itself. */
    static String readText(String path) {
        try {
            InputStream in = Strings.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String unescape(String s) {
        int i;
        while ((i = s.indexOf("\\n")) >= 0) {
            s = s.substring(0, i) + '\n' + s.substring(i + 2);
        }
        return s;
    }
}
