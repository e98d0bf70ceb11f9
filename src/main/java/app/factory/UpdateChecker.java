/*
 * Holds one string, endpoint, whose meaning depends on the constructor that set it, and puts it to
 * several uses: a handler thread name, the plain value AdTypeMapper reads, an error description in
 * JSON, an update URL, a base for query URLs and a log prefix. fetchUpdate performs a blocking
 * HTTP GET on endpoint and parses the body into UpdateInfo, and buildUrl appends query parameters
 * to it. kind also selects how toString renders the string.
 */
package app.factory;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.JsonWriter;
import android.util.Log;

import com.google.android.gms.internal.ads.xy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import adclient.DialogDismissListener2;
import adutil.ErrorListener;
import adutil.JsonUtils;
import logging.Log2;

import org.json.JSONException;

import payload.Payload;
import receiver.PayloadReceiver;
import supply.ObjectFactory;
import app.update.UpdateInfo;

public final class UpdateChecker implements ObjectFactory, PayloadReceiver, ErrorListener {


    public String endpoint;
    public final int kind;
    public static UpdateChecker sharedInstance;

    /**
     * Always sets kind 1 and reuses the same endpoint string, whatever kind the source had.
     */
    public UpdateChecker(UpdateChecker other) {
        kind = 1;
        endpoint = other.endpoint;
    }

    /**
     * Leaves endpoint null, so getValue returns null and writeJson writes an empty params object.
     */
    public UpdateChecker(int kind, boolean flag) {
        this.kind = kind;
    }

    public UpdateChecker(String value, int kind) {
        this.kind = kind;
        endpoint = value;
    }
    /**
     * If getString throws RemoteException, the error is logged and endpoint stays null, which
     * toString for kind 7 then returns.
     */
    public UpdateChecker(DialogDismissListener2 dialogDismissListener2) {
        kind = 7;
        String value = null;
        try {
            if (!false) {
                value = dialogDismissListener2.getString();
            }
        }
        catch (RemoteException remoteException) {
            Log2.error("", remoteException);
        }
        endpoint = value;
    }

    /**
     * Kind 9 sets a fixed update URL for fetchUpdate, kind 13 a prefix built from the current uid
     * and pid, and any other kind takes its value from xy.o.q(), cast to String.
     */
    public UpdateChecker(int kind) {
        this.kind = kind;
        switch (kind) {
            case 9 -> endpoint = "https://updates.example/mobile/update.json";
            case 13 -> endpoint = ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ")
                    .concat("PhoneskyVerificationUtils");
            default -> endpoint = (String) xy.o.q();
        }
    }

    @Override
    public Object createHandler() {
        // endpoint names the thread and 10 is passed as its priority; each call starts a new
        // thread, and getLooper waits until that thread's looper is ready.
        HandlerThread handlerThread = new HandlerThread(endpoint, 10);
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    @Override
    public String getValue() {
        return endpoint;

    }

    @Override
    public void writeJson(JsonWriter jsonWriter) throws IOException {
        Object defaults = JsonUtils.DEFAULT;
        jsonWriter.name("params").beginObject();
        String description = endpoint;
        // A null endpoint omits the key, leaving params as an empty object; the caller must
        // already have an object open so that name() is valid.
        if (description != null) {
            jsonWriter.name("error_description").value(description);
        }
        jsonWriter.endObject();

    }

    @Override
    public void receive(Payload payload) {
    }


    @Override
    public String toString() {
        // Only kinds 5 and 7 override the text; kind 5 with endpoint "x" gives "<x>", and every
        // other kind falls back to Object.toString.
        switch (kind) {
            case 5 -> {
                return "<" + endpoint + ">";
            }
            case 7 -> {
                return endpoint;
            }
        }
        return super.toString();
    }

    public UpdateInfo fetchUpdate() throws IOException, JSONException {
        HttpURLConnection httpURLConnection = null;
        try {
            // Blocking network I/O, so it cannot run on Android's main thread; a non-absolute
            // endpoint makes the URL constructor throw MalformedURLException, an IOException.
            httpURLConnection = (HttpURLConnection) new URL(endpoint).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(6000);
            httpURLConnection.setReadTimeout(6000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            httpURLConnection.setRequestProperty("User-Agent", "Example-Mobile-Update");

            int responseCode = httpURLConnection.getResponseCode();
            // Any status outside 200 to 299, e.g. 304 or 404, aborts with IllegalStateException,
            // which is not among the declared exceptions.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("업데이트 서버 HTTP " + responseCode);
            }

            InputStream inputStream = httpURLConnection.getInputStream();
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, which JSON parsing tolerates because whitespace
                    // between tokens carries no meaning.
                    response.append(line);
                }
            }
            return UpdateInfo.fromJson(response.toString());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * params must map String keys to String values or the casts fail; existing query parameters on
     * endpoint are kept, e.g. "a?x=1" with {y=2} becomes "a?x=1&y=2", and the values are encoded
     * by Uri.Builder.
     */
    public String buildUrl(Map params) {
        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }
        return builder.build().toString();
    }

    public void logWarning(String message) {
        // Level 5 is Log.WARN, so nothing is written unless this tag is loggable at warning level.
        if (Log.isLoggable("PlayCore", 5)) {
            Log.w("PlayCore", endpoint + " : " + message);
        }
    }
}
