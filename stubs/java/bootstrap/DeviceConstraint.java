// Stands in for the datatransport scheduler's device constraints.
package bootstrap;

public enum DeviceConstraint {
    DEVICE_IDLE
}
