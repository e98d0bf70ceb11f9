// Stand-in for datatransport's TransportContext (a = backend name).
package w1;

public class i_2 {
    public String a;
}
