// Stand-in for jsoup's Parser (HTML).
package f6;

public final class d0_2 {
    public final c_2 builder;

    public d0_2(c_2 builder) {
        this.builder = builder;
    }
}
