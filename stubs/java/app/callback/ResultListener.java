// Stands in for UMP's OnConsentFormDismissedListener (the error is null on success).
package app.callback;

import app.factory.UpdateChecker;

public interface ResultListener {
    void onResult(UpdateChecker error);
}
