// Stands in for firebase-encoders' JsonValueObjectEncoderContext: writes the value as a JSON string.
package encoding;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import org.json.JSONObject;

public final class JsonWriterContext {
    public final Writer jsonWriter;

    /**
     * Only the writer is kept; the encoder maps, fallback and null flag are ignored, unlike
     * firebase-encoders, which uses them to encode values.
     */
    public JsonWriterContext(Writer writer, Map<Class<?>, Object> objectEncoders, Map<Class<?>, Object> valueEncoders,
                             Object fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = writer;
    }

    public JsonWriterContext write(Object value) throws IOException {
        jsonWriter.write(JSONObject.quote(String.valueOf(value)));
        return this;
    }

    public void finish() throws IOException {
        jsonWriter.flush();
    }
}
