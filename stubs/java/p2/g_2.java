// Stand-in for a GMS remote form callback (error, shown, dismissed).
package p2;

import android.os.Bundle;
import android.os.RemoteException;

public interface g_2 {
    void J(Bundle bundle) throws RemoteException;

    void N(Bundle bundle) throws RemoteException;

    void j0(Bundle bundle) throws RemoteException;
}
