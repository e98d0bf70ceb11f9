// Stands in for the Mobile Ads SDK text tokenizer.
package com.google.android.gms.internal.ads;

public final class le1 {
    public static String[] w(String text, boolean keepCase) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    public static int b(String word) {
        return word.hashCode();
    }
}
