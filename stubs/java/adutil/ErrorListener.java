// Stands in for the Mobile Ads SDK JSON-serialisable error interface.
package adutil;

import android.util.JsonWriter;

import java.io.IOException;

public interface ErrorListener {
    void writeJson(JsonWriter writer) throws IOException;
}
