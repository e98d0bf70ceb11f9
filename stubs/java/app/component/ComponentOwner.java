// Stand-in for androidx.lifecycle's LifecycleOwner.
package app.component;

public interface ComponentOwner {
}
