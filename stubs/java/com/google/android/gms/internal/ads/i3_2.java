// Stands in for a Mobile Ads SDK network-log JSON writer.
package com.google.android.gms.internal.ads;

import android.util.JsonWriter;

import java.io.IOException;

public interface i3_2 {
    void c(JsonWriter writer) throws IOException;
}
