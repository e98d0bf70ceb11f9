// Stand-in for GMS Api.ApiOptions (no options).
package k3;

public class a_2 {
}
