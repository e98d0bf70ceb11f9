// Stand-in for jsoup's evaluator predicate: matches each element against the root.
package select;

import org.jsoup.nodes.Element;

import java.util.function.Predicate;

public final class MatchPredicate implements Predicate<Element> {
    private final NodeMatcher matcher;
    private final Element root;

    public MatchPredicate(NodeMatcher matcher, Element root, int kind) {
        this.matcher = matcher;
        this.root = root;
    }

    @Override
    public boolean test(Element element) {
        return matcher.matches(root, element);
    }
}
