// Stand-in for GMS connection-callback adapters.
package l3;

public class i_2 implements k3.g_2, k3.h_2 {
}
