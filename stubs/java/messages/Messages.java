// Stands in for Guava's Strings.lenientFormat.
package messages;

public final class Messages {
    public static String format(String template, Object... args) {
        return String.format(template, args);
    }
}
