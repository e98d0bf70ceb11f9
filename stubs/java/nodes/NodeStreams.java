// Stand-in for jsoup's NodeUtils.stream: the root's descendant nodes of one type.
package nodes;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.util.stream.Stream;

public final class NodeStreams {
    public static <T extends Node> Stream<T> stream(Element root, Class<T> type) {
        return root.nodeStream(type);
    }
}
