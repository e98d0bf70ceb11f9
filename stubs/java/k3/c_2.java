// Stand-in for GMS Api.Client.
package k3;

public interface c_2 {
}
