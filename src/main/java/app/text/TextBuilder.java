package app.text;

/** Appends two parts to a builder and returns the text. */
public final class TextBuilder {
    private TextBuilder() {}

    public static String join(StringBuilder builder, String a, String b) { return builder.append(a).append(b).toString(); }
}
