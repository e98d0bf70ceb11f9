/*
 * Registers itself in the registry under "androidx.savedstate.Restarter" when constructed. When
 * asked to save, it writes the collected class names into a new Bundle under "classes_to_restore".
 * The set is a LinkedHashSet, so names keep insertion order and appear once.
 */
package app.savedstate;

import android.os.Bundle;

import com.google.android.gms.internal.ads.SecureStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import app.bundle.BundleUtils;
import app.json.CollectionUtils;
import app.tuple.KeyValuePair;

public final class ClassListRestorer implements StateProvider {
    public final LinkedHashSet classNames = new LinkedHashSet();

    public ClassListRestorer(SecureStore registry) {
        registry.registerProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle saveState() {
        KeyValuePair[] pairs = new KeyValuePair[0];
        Bundle bundle = BundleUtils.bundleOf(Arrays.copyOf(pairs, 0));
        List names = CollectionUtils.toList(this.classNames);
        // putStringArrayList needs an ArrayList, so any other List returned by toList is copied
        // into one.
        if (!(names instanceof ArrayList)) {
            names = new ArrayList(names);
        }
        bundle.putStringArrayList("classes_to_restore", (ArrayList) names);
        return bundle;
    }
}
