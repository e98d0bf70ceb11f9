/*
 * Static one-line helpers that build text by concatenation or by appending to a StringBuilder, and
 * they keep no state. Several overlap, so concat, format, formatKey and numbered all put a prefix
 * before a value.
 */
package app.text;

/** String joining helpers shared by the app's messages and keys. */
public final class TextFormatter {
    private TextFormatter() {}

    public static String concat(String prefix, Object value) { return prefix + value; }

    public static String format(String prefix, int value) { return prefix + value; }

    public static String formatKey(String name, String suffix) { return name + suffix; }

    public static String numbered(String label, int number) { return label + number; }

    public static String join(String a, String b, String c) { return a + b + c; }

    /**
     * The parameter order differs from the output order: formatProgress(3, 5, "step ", "/") gives
     * "step 3/5".
     */
    public static String formatProgress(int completed, int total, String prefix, String separator) {
        return prefix + completed + separator + total;
    }

    /**
     * Returns the builder unfinished so callers can keep appending, and prefixed and
     * newJoinedBuilder delegate here.
     */
    public static StringBuilder builderOf(String first, String second) { return new StringBuilder(first).append(second); }

    public static StringBuilder prefixed(String first, String second) { return builderOf(first, second); }

    public static StringBuilder newJoinedBuilder(String first, String second) { return builderOf(first, second); }

    /**
     * These helpers mutate the caller's builder, so text already in it stays in front of the
     * appended parts.
     */
    public static void appendJoined(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    public static String appendCount(StringBuilder builder, long count, String unit) {
        return builder.append(count).append(unit).toString();
    }

    public static String joinPairs(StringBuilder builder, String a, Object b, String c, Object d) {
        return builder.append(a).append(b).append(c).append(d).toString();
    }

    /**
     * Uses the decimal length plus extra, so lengthWith(-42, 2) gives 3 + 2 = 5 because the minus
     * sign counts.
     */
    public static int lengthWith(int value, int extra) { return String.valueOf(value).length() + extra; }

    public static int lengthWithText(int base, int extra, String text) { return base + extra + text.length(); }
}
