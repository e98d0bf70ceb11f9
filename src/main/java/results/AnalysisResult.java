package results;

/** A failure explained for the user: title, reason code, body and whether to offer the settings. */
public final class AnalysisResult {
    public final String title;
    public final int reason;
    public final String body;
    public final boolean showSettings;

    public AnalysisResult(String title, int reason, String body, boolean showSettings) {
        this.title = title;
        this.reason = reason;
        this.body = body;
        this.showSettings = showSettings;
    }
}
