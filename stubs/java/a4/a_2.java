// Stand-in for GMS SignInOptions.
package a4;

public class a_2 {
}
