// Stand-in for datatransport's TransportBackend.
package x1;

public interface e_2 {
}
