// Stands in for the GMS table of Google certificates: none are known here.
package ads.util;

import lists.ArrayFixedList;
import lists.FixedList;

public final class KnownSignatures {
    public static final FixedList allCerts = ArrayFixedList.EMPTY;
    public static final FixedList primaryCerts = ArrayFixedList.EMPTY;
    public static final SignatureSpec[] specs = {new CertificateFingerprint(new byte[0])};
}
