// Stands in for the Play Store prewarm service connection manager (never binds here).
package app.prewarm;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionManager implements ConnectionHandler {
    public ConnectionCallback callback;
    public final Client client = new Client();

    public ConnectionManager(Context context, Intent intent) {
    }

    public static final class Client {
        public final List listeners = new ArrayList();
    }
}
