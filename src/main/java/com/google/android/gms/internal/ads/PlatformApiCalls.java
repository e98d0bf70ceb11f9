package com.google.android.gms.internal.ads;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.view.Window;

/** The app's platform calls for API 30+ windows and API 34+ foreground services. */
public final class PlatformApiCalls {
    private PlatformApiCalls() {}

    /** Lets the window draw behind the system bars. */
    public static void drawBehindSystemBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Starts AutoTradeService in the foreground as the manifest's specialUse type. */
    public static void startSpecialUseForeground(Service service, Notification notification) {
        service.startForeground(2101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
