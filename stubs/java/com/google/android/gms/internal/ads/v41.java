// Stands in for Guava Splitter split strategy on one character.
package com.google.android.gms.internal.ads;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class v41 {
    public final h41 matcher;

    public v41(h41 matcher) {
        this.matcher = matcher;
    }

    public Object i(Object splitter, CharSequence text) {
        return new u41(Arrays.asList(text.toString().split(Pattern.quote(String.valueOf(matcher.c)), -1)));
    }
}
