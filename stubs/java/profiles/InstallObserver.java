// Stands in for androidx.profileinstaller's DiagnosticsCallback.
package profiles;

public interface InstallObserver {
    void logDiagnostics();

    void logResult(int resultCode, Object result);
}
