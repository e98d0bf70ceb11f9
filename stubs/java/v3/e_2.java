// Stand-in for jsoup DataUtil's parse step result: the input and the parsed document.
package v3;

public final class e_2 {
    public Object j;
    public org.jsoup.nodes.Document document;
}
