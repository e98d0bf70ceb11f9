// Stand-in for jsoup's HtmlTreeBuilder.
package f6;

public class c_2 {
}
