// Stands in for the Mobile Ads SDK JSON helper.
package util;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Map;

public final class JsonUtils {
    public static void writeMap(JsonWriter writer, Map headers) throws IOException {
        writer.name("headers").beginObject();
        for (Object entry : headers.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            writer.name(String.valueOf(e.getKey())).value(String.valueOf(e.getValue()));
        }
        writer.endObject();
    }
}
