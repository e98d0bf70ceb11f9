// Stand-in for jsoup's Validate.
package n4;

public final class g_2 {
    private g_2() {}

    public static void m(String value) {
        org.jsoup.helper.Validate.notEmpty(value);
    }
}
