// Stands in for the Mobile Ads SDK client version info.
package adutil;

public class ClientInfo {
}
