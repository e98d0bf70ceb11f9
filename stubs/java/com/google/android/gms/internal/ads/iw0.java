// Stands in for a Mobile Ads SDK overlay lifecycle callback.
package com.google.android.gms.internal.ads;

import android.os.Bundle;

public interface iw0 {
    void J(Bundle bundle);

    void N(Bundle bundle);

    void j0(Bundle bundle);
}
