// Stand-in for androidx.concurrent's ResolvableFuture (the cancellation/result future).
package app.concurrent;

import java.util.concurrent.CompletableFuture;

public class PendingResult extends CompletableFuture<Object> {
    public boolean setException(Throwable error) {
        return completeExceptionally(error);
    }
}
