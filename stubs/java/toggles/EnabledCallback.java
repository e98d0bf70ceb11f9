// Stand-in for a library callback told when its enabled state changes.
package toggles;

public abstract class EnabledCallback {
    public abstract void onEnabledChanged(boolean enabled);
}
