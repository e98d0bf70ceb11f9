package app.text;

/** Joins a prefix, a value and a suffix. */
public final class Strings {
    private Strings() {}

    public static String concat(String prefix, Object value, String suffix) { return prefix + value + suffix; }
}
