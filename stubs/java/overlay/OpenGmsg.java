// Stands in for the Mobile Ads SDK "open" gmsg data.
package overlay;

import android.content.Intent;
import android.os.Bundle;

public final class OpenGmsg {
    public boolean useLaunchHelper;
    public ResultCallback resultCallback;
    public Intent intent;
    public String url;
    public String mimeType;
    public String packageName;
    public String componentName;
    public String intentFlags;
    public Bundle extras;
}
