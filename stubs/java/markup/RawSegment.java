// Stands in for jsoup's CDataNode.
package markup;

public class RawSegment extends MarkupNode {
    public final String text;

    public RawSegment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
