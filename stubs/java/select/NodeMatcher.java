// Stand-in for jsoup's Evaluator as the selector collector sees it.
package select;

import org.jsoup.select.Evaluator;

public abstract class NodeMatcher extends Evaluator {
    public boolean isStructural() {
        return false;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
