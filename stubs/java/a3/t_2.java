// Stand-in for a GMA response object.
package a3;

public class t_2 {
}
