/*
 * Carries one update description in final public fields. fromJson reads it from a JSON object
 * text; releaseNotes may be absent and becomes "".
 */
package app.update;

import org.json.JSONException;
import org.json.JSONObject;

/** The update server's description of the latest build: version, notes, APK address and its SHA-256. */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String releaseNotes;
    public final String apkUrl;
    public final String sha256;

    public UpdateInfo(int versionCode, String versionName, String releaseNotes, String apkUrl, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNotes = releaseNotes;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
    }

    public static UpdateInfo fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getInt and getString throw JSONException when versionCode, versionName, apkUrl or sha256
        // is missing or cannot be converted, so a partial description never produces an
        // UpdateInfo.
        return new UpdateInfo(o.getInt("versionCode"), o.getString("versionName"), o.optString("releaseNotes", ""),
                o.getString("apkUrl"), o.getString("sha256"));
    }
}
