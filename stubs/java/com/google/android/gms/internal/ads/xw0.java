// Stands in for a GMS clearcut logger.
package com.google.android.gms.internal.ads;

public class xw0 {
}
