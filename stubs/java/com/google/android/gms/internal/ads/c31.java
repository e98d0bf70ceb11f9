// Stands in for the androidx CallbackToFutureAdapter resolver.
package com.google.android.gms.internal.ads;

import app.concurrent.ResultCompleter;

public interface c31 {
    Object E(ResultCompleter completer) throws Exception;
}
