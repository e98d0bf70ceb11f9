// Stand-in for jsoup's internal Tag (option bits only).
package f6;

public class e0_2 {
    public int k;

    public boolean c(int option) {
        return (k & option) != 0;
    }
}
