// Stands in for firebase-encoders' JsonDataEncoderBuilder configuration.
package encoding;

import java.util.HashMap;
import java.util.Map;

public final class EncoderConfig {
    public final Map<Class<?>, Object> objectEncoders = new HashMap<>();
    /**
     * Starts empty, unlike firebase-encoders' builder, which registers String, Boolean and Date
     * encoders.
     */
    public final Map<Class<?>, Object> valueEncoders = new HashMap<>();
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
