// Stands in for Play Billing's ProductDetails (c = product id, h = one-time offers).
package billing.override;

import java.util.ArrayList;

public class f {
    public String c;
    public ArrayList h;
}
