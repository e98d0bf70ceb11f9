// Stands in for a UMP dagger-style provider.
package com.google.android.gms.internal.consent_sdk;

public interface f7 {
    Object d();
}
