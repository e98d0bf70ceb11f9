// Stand-in for jsoup's QueryParser.
package g6;

public final class v {
    private v() {}

    public static org.jsoup.select.Evaluator k(String query) {
        return org.jsoup.select.QueryParser.parse(query);
    }
}
