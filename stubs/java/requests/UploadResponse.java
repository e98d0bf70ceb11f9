// Stands in for datatransport's CCT LogResponse: the server's next-request wait.
package requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadResponse {
    public final long waitMillis;

    private UploadResponse(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    /**
     * A body without nextRequestWaitMillis gives a wait of 0 here, whereas datatransport's
     * LogResponse parser throws an IOException for a missing field.
     */
    public static UploadResponse parse(BufferedReader reader) throws IOException {
        try {
            return new UploadResponse(new JSONObject(reader.lines().collect(Collectors.joining())).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
