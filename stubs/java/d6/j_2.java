// Stand-in for jsoup's internal string-builder holder (the builder released by StringUtil).
package d6;

public final class j_2 {
    public StringBuilder a;
}
