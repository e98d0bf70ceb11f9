// Stand-in for jsoup's internal Element (as used by the text-collecting visitor).
package e6;

import f6.e0_2;

public class l_2 extends s_2 {
    public e0_2 k = new e0_2();

    public boolean S() {
        return false;
    }

    public boolean p(String tagName) {
        return false;
    }

    public static void K(StringBuilder sb, a0_2 text) {
        sb.append(text.I());
    }

    // The org.jsoup element this stands for (set by the document and select stand-ins).
    public org.jsoup.nodes.Element jsoup;

    public String V() {
        return jsoup == null ? "" : jsoup.text();
    }
}
