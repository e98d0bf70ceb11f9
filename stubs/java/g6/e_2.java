// Stand-in for jsoup's Elements.
package g6;

public class e_2 extends java.util.ArrayList<e6.l_2> {
}
