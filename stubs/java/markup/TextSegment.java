// Stands in for jsoup's TextNode.
package markup;

public class TextSegment extends MarkupNode {
    public final String text;

    public TextSegment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
