// Stand-in for datatransport's EventInternal.
package w1;

public class h_2 {
}
