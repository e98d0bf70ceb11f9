// Stands in for the Mobile Ads SDK ad request parcel.
package adrequest;

import android.os.Bundle;

public class QueryInfo {
    public Bundle extras;
    public AdIdentifier adIdentifier;
    public String requestParams;
}
