// Stands in for a UMP module dependency.
package com.google.android.gms.internal.consent_sdk;

public class o_2 {
}
