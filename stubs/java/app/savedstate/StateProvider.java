// Stand-in for androidx.savedstate's SavedStateRegistry.SavedStateProvider.
package app.savedstate;

import android.os.Bundle;

public interface StateProvider {
    Bundle saveState();
}
