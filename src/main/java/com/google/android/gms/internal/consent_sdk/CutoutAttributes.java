package com.google.android.gms.internal.consent_sdk;

import android.view.WindowManager;

/** The app's API 30+ window attribute: content may extend into the display cutout. */
public final class CutoutAttributes {
    private CutoutAttributes() {}

    public static void extendIntoCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
