/*
 * Discovers startup components from a metadata Bundle and runs each one once per instance.
 * discoverAndInitialize collects every class named by a key whose value equals the
 * R.string.androidx_startup resource and that implements Initializer, then passes each one to
 * doInitialize. doInitialize builds the component with its no-argument constructor, calls prepare
 * and then create with the application context, and caches the result in mResults, keyed by class.
 * modulePaths holds the classes still being initialized, so reaching one of them again fails.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.parcel.ParcelException;
import app.tracing.TraceEventUtils;

import com.avs.aaa.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {

    public static final Object LOCK = new Object();
    public static volatile AppInitializer sInstance;

    /**
     * Raw collections: mDiscovered holds Initializer classes, and mResults maps each initialized
     * class to the value its create returned.
     */
    public final HashSet mDiscovered;
    public final HashMap mResults;
    public final Context mApplicationContext;

    public AppInitializer(Context context) {
        // Keeps the application context, so create never receives a shorter-lived context such as
        // an activity.
        this.mApplicationContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mResults = new HashMap();
    }

    public final void discoverAndInitialize(Bundle metadata) {
        String pendingKey = this.mApplicationContext.getString(R.string.androidx_startup);

        // A null bundle does nothing.
        if (metadata != null) {
            try {
                HashSet modulePathsToIgnore = new HashSet();

                for (String key : metadata.keySet()) {
                    String metadataValue = metadata.getString(key, null);
                    if (pendingKey.equals(metadataValue)) {
                        // Class.forName loads the key before the type check. A key that names no
                        // class throws ClassNotFoundException, which is wrapped in ParcelException
                        // and stops the whole pass.
                        Class<Initializer> componentClass = (Class<Initializer>) Class.forName(key);
                        if (Initializer.class.isAssignableFrom(componentClass)) {
                            this.mDiscovered.add(componentClass);
                        }
                    }
                }

                // HashSet iteration order is unspecified, so components run in no fixed order.
                for (Object obj : this.mDiscovered) {
                    doInitialize((Class<Initializer>) obj, modulePathsToIgnore);
                }
            } catch (ClassNotFoundException e) {
                throw new ParcelException(e);
            }
        }
    }

    public final void doInitialize(Class componentClass, HashSet modulePaths) {
        HashMap results = this.mResults;
        boolean traceEnabled = TraceEventUtils.isEnabled();
        try {
            if (traceEnabled) {
                TraceEventUtils.beginSection(componentClass.getSimpleName());
            }
            // A class already in modulePaths is on the current initialization chain, so reaching
            // it again means a cycle.
            if (modulePaths.contains(componentClass)) {
                throw new IllegalStateException("Cannot initialize " + componentClass.getName() + ". Cycle detected.");
            }

            if (!results.containsKey(componentClass)) {
                modulePaths.add(componentClass);

                try {
                    // Requires a no-argument constructor. Any failure from construction, prepare
                    // or create is rethrown wrapped in ParcelException.
                    Initializer initializer = (Initializer) componentClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    initializer.prepare();

                    // The dependency list is always empty.
                    for (Class dependency : (List<Class>) Collections.EMPTY_LIST) {
                        if (!results.containsKey(dependency)) {
                            doInitialize(dependency, modulePaths);
                        }
                    }

                    Object result = initializer.create(this.mApplicationContext);
                    // The class leaves the in-progress set only after create succeeds, and the
                    // result is then cached so later calls skip it.
                    modulePaths.remove(componentClass);
                    results.put(componentClass, result);
                } catch (Throwable th) {
                    throw new ParcelException(th);
                }
            } else {
                results.get(componentClass);
            }
        } finally {
            Trace.endSection();
        }
    }
}
