// Stand-in for jsoup's internal StringUtil (isBlank).
package d6;

public final class k_2 {
    public static boolean f(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String k(StringBuilder sb) {
        return sb.toString();
    }
}
