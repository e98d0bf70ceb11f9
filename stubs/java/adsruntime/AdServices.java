// Stand-in for the GMA runtime service locator (viewInspector).
package adsruntime;

import adsutil.ViewInspector;

public final class AdServices {
    public static final AdServices INSTANCE = new AdServices();
    public ViewInspector viewInspector;
}
