/*
 * Adapts a CompletionRunnable to ResultListener: the result is ignored, even when it is null, and
 * the delegate simply runs.
 */
package app.ui;

import app.callback.ResultListener;
import app.factory.UpdateChecker;
import app.tasks.CompletionRunnable;

public final class CallbackAdapter implements ResultListener {

    public final CompletionRunnable delegate;

    public CallbackAdapter(CompletionRunnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(UpdateChecker updateChecker) {
        delegate.run();
    }
}
