package app.startup;

import android.content.Context;

/**
 * An interface that allows you to initialize
 * components in your app on startup.
 */
public interface Initializer {

    /**
     * Creates the component and returns the result.
     *
     * @param context The application context.
     */
    Object create(Context context);

    /**
     * Called right after construction, before dependencies are
     * initialized and before {@link #create(Context)}.
     */
    void prepare();
}
