// Stand-in for GMS GoogleApiClient.OnConnectionFailedListener.
package k3;

public interface h_2 {
}
