// Stands in for the Mobile Ads SDK shingle hashing helpers.
package com.google.android.gms.internal.ads;

import java.util.PriorityQueue;

public final class xn1 {
    public static long S(int count, String[] words) {
        long hash = 0L;
        for (int i = 0; i < count; i++) {
            hash = (hash * 16785407L + (le1.b(words[i]) + 2147483647L) % 1073807359L) % 1073807359L;
        }
        return hash;
    }

    public static void D(int limit, long hash, String shingle, int count, PriorityQueue queue) {
        queue.add(new vi(hash, shingle));
        if (queue.size() > limit) {
            queue.poll();
        }
    }

    public static String K(String[] words, int from, int count) {
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, from + count));
    }

    public static long N(long base, int exponent) {
        long result = 1L;
        for (int i = 0; i < exponent; i++) {
            result = result * base % 1073807359L;
        }
        return result;
    }
}
