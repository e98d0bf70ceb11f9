// Stands in for Guava's Splitter.on(char) as the preferences-key reader uses it.
package text;

import com.google.android.gms.internal.ads.h41;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class PathSplitter {
    private final char separator;

    private PathSplitter(char separator) {
        this.separator = separator;
    }

    public static PathSplitter create(h41 matcher) {
        return new PathSplitter(matcher.c);
    }

    /**
     * Builds a fixed-size List at once, while Guava's Splitter.split returns a lazy Iterable; both
     * keep empty pieces, so "a..b." with '.' gives [a, "", b, ""].
     */
    public List split(CharSequence text) {
        return Arrays.asList(text.toString().split(Pattern.quote(String.valueOf(separator)), -1));
    }
}
