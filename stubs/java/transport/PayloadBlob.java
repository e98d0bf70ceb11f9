// Stand-in for datatransport's EncodedPayload.
package transport;

import encoding.PayloadEncoding;

public final class PayloadBlob {
    public final PayloadEncoding encoding;
    public final byte[] bytes;

    /**
     * Accepts a null encoding or null bytes, where datatransport's EncodedPayload throws
     * NullPointerException, and defines no equals or hashCode over the bytes.
     */
    public PayloadBlob(PayloadEncoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }
}
