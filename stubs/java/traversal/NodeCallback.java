// Stands in for jsoup's NodeVisitor.
package traversal;

public interface NodeCallback {
    void visit(markup.MarkupNode node, int depth);
}
