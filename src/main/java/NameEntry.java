/*
 * Maps numeric codes to text through a shared static list. textForCode searches from the end, so
 * the entry with the highest index wins over an earlier one with the same code, and an unknown
 * code returns its own decimal digits.
 */
import java.util.Vector;

public final class NameEntry {
    public int code;
    public String text;
    public static Vector entries;
    
    static {
        entries = new Vector();
    }

    public static String textForCode(int code) {
        int count = entries.size();
        while (--count >= 0) {
            if (((NameEntry) entries.elementAt(count)).code == code) {
                return ((NameEntry) entries.elementAt(count)).text;
            }
        }
        return String.valueOf(code);
    }
}
