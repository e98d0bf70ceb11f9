// Stands in for a Mobile Ads SDK default type holder.
package typedefaults;

import types.TypeInfo;

public final class Defaults {
    public static final TypeInfo DEFAULT_TYPE = new TypeInfo();
}
