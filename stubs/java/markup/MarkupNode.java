// Stands in for jsoup's Node as seen by the text-collecting NodeVisitor.
package markup;

public class MarkupNode {
}
