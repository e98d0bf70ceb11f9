// Stand-in for androidx.core's BundleKt.bundleOf.
package app.bundle;

import android.os.Bundle;

import app.tuple.KeyValuePair;

public final class BundleUtils {
    public static Bundle bundleOf(KeyValuePair[] pairs) {
        // Drops the pairs' contents, unlike androidx bundleOf, which puts each one.
        return new Bundle(pairs.length);
    }
}
