// Stands in for a UMP instance provider.
package com.google.android.gms.internal.consent_sdk;

public class a6_2 {
    public Object i;
}
