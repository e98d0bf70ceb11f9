// Stand-in for a GMS client builder.
package m3;

public class n_2 {
}
