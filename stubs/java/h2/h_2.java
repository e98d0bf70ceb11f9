// Stand-in for an outlined string-concatenation helper.
package h2;

public final class h_2 {
    public static String o(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static RuntimeException e(Object options) {
        return new IllegalStateException(String.valueOf(options));
    }
}
