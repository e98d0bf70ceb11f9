/*
 * Holds a shared default ApiResponse and a mutable cached response slot.
 */
package continuation;

import api.ApiResponse;

public abstract class ContinuationDefaults {
    public static ApiResponse cachedValue;
    public static final ApiResponse DEFAULT_VALUE = new ApiResponse(17, null, null, null);
}
