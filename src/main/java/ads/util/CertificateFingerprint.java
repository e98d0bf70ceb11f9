/*
 * Keeps a certificate's full bytes for getSignatureBytes while the parent gets the first 25,
 * zero-padded when shorter.
 */
package ads.util;

import java.util.Arrays;

public final class CertificateFingerprint extends SignatureSpec {

    public final byte[] bytes;

    public CertificateFingerprint(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    public final byte[] getSignatureBytes() {
        return bytes;
    }
}
