/*
 * Checks that AutoTradeService, when promoted, runs in the foreground under a fixed notification
 * id with the special-use foreground type.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;

import com.jalrorio.mobile.service.AutoTradeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On API 34+ the trading service goes to the foreground as the specialUse type the manifest declares. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForegroundStartTest {

    @Test
    public void promotesTheServiceAsSpecialUse() {
        AutoTradeService service = Robolectric.buildService(AutoTradeService.class).get();
        // The argument is the Korean status text for waiting to trade.
        service.promoteToForeground("자동매매 대기");
        // The notification id is 2101. A check that reads the service's notification by id depends
        // on it.
        assertEquals(2101, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
    }
}
