// Stands in for an ExoPlayer extractor input.
package com.google.android.gms.internal.ads;

import java.io.IOException;

public interface m2_2 {
    boolean D(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;
}
