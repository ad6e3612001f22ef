/*
 * Builds a string made of str repeated count times; a negative count is rejected, and a zero count
 * or an empty str gives an empty result.
 */
package app.location;

public abstract class StringUtils {

    public static String repeat(String str, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative: " + count);
        }
        final int len = str.length();
        if (count == 0 || len == 0) {
            return "";
        }
        if (count == 1) {
            return str;
        }
        // Overflow guard: len * count must fit in an int, so len 3 with count 1,000,000,000 fails,
        // because 3 > 2147483647 / 1,000,000,000 = 2.
        if (len > Integer.MAX_VALUE / count) {
            throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + count
                    + " times will produce a String exceeding maximum size.");
        }
        final StringBuilder builder = new StringBuilder(len * count);
        for (int i = 0; i < count; i++) {
            builder.append(str);
        }
        return builder.toString();
    }
}
