// Stand-in for Kotlin's EmptyList.
package app.json;

import java.util.Collections;
import java.util.List;

public final class StrategyNames {
    public static final List EMPTY = Collections.EMPTY_LIST;
}
