// Stand-in for androidx.concurrent's CallbackToFutureAdapter.Completer.
package app.concurrent;

/**
 * This stub lacks the set, setException and setCancelled methods of androidx Completer.
 */
public class ResultCompleter {
    public PendingResult cancellation;
    public CompleterFuture future;
    public Object tag;
}
