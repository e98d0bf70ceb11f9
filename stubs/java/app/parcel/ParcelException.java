// Stand-in for androidx.startup's StartupException.
package app.parcel;

public final class ParcelException extends RuntimeException {
    public ParcelException(Throwable cause) {
        super(cause);
    }
}
