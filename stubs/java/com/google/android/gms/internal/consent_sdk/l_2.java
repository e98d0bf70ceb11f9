// Stands in for the UMP consent-information module.
package com.google.android.gms.internal.consent_sdk;

import android.app.Application;

public class l_2 {
    public l_2(Application context, t_2 headers, h_2 store, q_2 packageInfo, o_2 applicationInfo, a0_2 provider) {
    }
}
