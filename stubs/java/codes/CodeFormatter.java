// Stands in for the Mobile Ads SDK event code formatter.
package codes;

public final class CodeFormatter {
    public static String format(int code) {
        return String.valueOf(code);
    }
}
