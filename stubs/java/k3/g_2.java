// Stand-in for GMS GoogleApiClient.ConnectionCallbacks.
package k3;

public interface g_2 {
}
