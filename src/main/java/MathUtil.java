import java.util.Random;

public final class MathUtil {
    private static Random random = new Random();

    /**
     * Uniform in 0..n-1; 0 when n is not positive.
     */
    public static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Groups thousands with dots, as prices are written in Vietnamese: 1234567 gives "1.234.567".
     */
    public static String formatPrice(long value) {
        String digits = Long.toString(value < 0 ? -value : value);
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
        }
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append('.');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
