package app.savedstate;

import com.google.android.gms.internal.ads.SecureStore;

import app.component.ComponentOwner;

public interface RegistryOwner extends ComponentOwner {
    /**
     * Returns the same SecureStore type that ClassListRestorer's constructor takes.
     */
    SecureStore registry();
}
