// Stands in for Play Billing's empty purchase list.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public class x_2 {
    public static final List l = Collections.emptyList();
}
