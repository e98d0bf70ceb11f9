package app.savedstate;

import com.google.android.gms.internal.ads.nw1;

import app.component.ComponentOwner;

public interface RegistryOwner extends ComponentOwner {
    /**
     * Returns the same nw1 type that ClassListRestorer's constructor takes.
     */
    nw1 registry();
}
