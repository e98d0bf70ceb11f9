// Stands in for Play Billing's internal immutable list.
package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

public class t_2 {
    public static final q_2 i = new q_2();

    public static Object j(List items) {
        return Collections.unmodifiableList(items);
    }
}
