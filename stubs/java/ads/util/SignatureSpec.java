// Stands in for the GMS signature verifier's certificate type (equal when the bytes are equal).
package ads.util;

import java.util.Arrays;

public abstract class SignatureSpec {
    public final byte[] prefix;

    public SignatureSpec(byte[] prefix) {
        this.prefix = prefix;
    }

    public abstract byte[] getSignatureBytes();

    @Override
    public boolean equals(Object other) {
        return other instanceof SignatureSpec && Arrays.equals(getSignatureBytes(), ((SignatureSpec) other).getSignatureBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(prefix);
    }
}
