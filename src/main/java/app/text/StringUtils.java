/*
 * Concatenates two strings, and Java's + turns a null argument into "null".
 */
package app.text;

/** Plain string concatenation. */
public final class StringUtils {
    private StringUtils() {}

    public static String concat(String a, String b) { return a + b; }
}
