// Stands in for a Mobile Ads SDK request helper.
package com.google.android.gms.internal.ads;

import adrequest.QueryInfo;

public class iq0 {
    public boolean s;
    public QueryInfo d;
}
