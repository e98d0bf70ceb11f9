// Stand-in for GMA AdRequest.
package d3;

public class a_2 {
}
