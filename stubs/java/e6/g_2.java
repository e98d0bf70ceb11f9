// Stand-in for jsoup's Document: holds the parsed org.jsoup document.
package e6;

public class g_2 extends l_2 {
    public g_2(org.jsoup.nodes.Document document) {
        jsoup = document;
    }
}
