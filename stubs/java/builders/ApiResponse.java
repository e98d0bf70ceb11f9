// Stand-in for a library builder that wraps a task and keeps registered callbacks.
package builders;

import java.util.ArrayList;
import java.util.List;

import toggles.EnabledCallback;

public final class ApiResponse {
    public final Object task;
    public final List<EnabledCallback> callbacks = new ArrayList<>();

    public ApiResponse(Object task) {
        this.task = task;
    }

    public void register(EnabledCallback callback) {
        callbacks.add(callback);
    }

    // TransportContext.Builder / scheduler / HttpRequest members used by NightDataTask
    public Object url;
    public Object qualifier;
    public Object payload;
    public String name = "";

    public ApiResponse setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Builds unchecked and leaves priority null when unset, where datatransport defaults it to
     * DEFAULT.
     */
    public transport.TransportContext build() {
        transport.TransportContext context = new transport.TransportContext();
        context.backendName = name;
        if (qualifier != null) context.priority = (encoding.Priority) qualifier;
        context.extras = (byte[]) payload;
        return context;
    }

    /**
     * Schedules nothing.
     */
    public void schedule(transport.TransportContext context, int attempt, boolean force) {
    }
}
