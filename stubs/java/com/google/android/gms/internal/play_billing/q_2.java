// Stands in for Play Billing's internal empty immutable-list marker.
package com.google.android.gms.internal.play_billing;

public class q_2 {
}
