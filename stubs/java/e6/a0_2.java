// Stand-in for jsoup's internal TextNode (as used by the text-collecting visitor).
package e6;

public class a0_2 extends s_2 {
    public String I() {
        return "";
    }

    public static boolean L(StringBuilder sb) {
        return sb.length() != 0 && sb.charAt(sb.length() - 1) == ' ';
    }
}
