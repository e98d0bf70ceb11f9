// Stand-in for kotlinx.coroutines' DispatchedContinuation symbols.
package dispatched;

public final class DispatchMarkers {
    public static final Object REUSABLE_CLAIMED = new Object();
}
