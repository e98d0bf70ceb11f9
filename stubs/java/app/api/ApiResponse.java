// Stand-in for datatransport's WorkScheduler (schedules nothing) and TransportContext.Builder.
package app.api;

import app.transport.TransportContext;

public class ApiResponse {
    public app.priority.Priority priority;
    public byte[] extras;
    private String backendName;

    public void schedule(TransportContext context, int attemptNumber, boolean force) {
    }

    public void setBackendName(String name) {
        backendName = name;
    }

    /**
     * Skips datatransport's required-field check, so a null backend name or priority doesn't throw
     * here.
     */
    public TransportContext build() {
        TransportContext context = new TransportContext();
        context.backendName = backendName;
        context.priority = priority;
        context.extras = extras;
        return context;
    }
}
