// Stands in for the UMP consent-form error binder.
package adclient;

import android.os.RemoteException;

public interface DialogDismissListener2 {
    String getString() throws RemoteException;
}
