// Stands in for jsoup's DataNode.
package markup;

public class DataSegment extends MarkupNode {
    public final String text;

    public DataSegment(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
