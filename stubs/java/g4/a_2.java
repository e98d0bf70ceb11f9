// Stands in for the GMS Tasks Task type.
package g4;

public class a_2 {
}
