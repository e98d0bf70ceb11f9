// Stand-in for Guava's Splitter (create = Splitter.on(matcher); strategy = its split strategy).
package text;

public final class TextSplitter {
    public final Object strategy;

    private TextSplitter(Object strategy) {
        this.strategy = strategy;
    }

    public static TextSplitter create(com.google.android.gms.internal.ads.h41 matcher) {
        return new TextSplitter(new com.google.android.gms.internal.ads.v41(matcher));
    }
}
