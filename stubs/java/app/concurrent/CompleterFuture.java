// Stand-in for androidx.concurrent's CallbackToFutureAdapter.SafeFuture.
package app.concurrent;

public class CompleterFuture {
    /**
     * This stub holds the completer strongly, where androidx SafeFuture keeps only a weak
     * reference.
     */
    public final ResultCompleter completer;
    public final PendingResult result = new PendingResult();

    public CompleterFuture(ResultCompleter completer) {
        this.completer = completer;
    }
}
