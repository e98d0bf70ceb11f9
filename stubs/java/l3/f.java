// Stand-in for GMS RemoteCall (accept(client, completion source)).
package l3;

public interface f {
    void accept(Object client, Object completion) throws android.os.RemoteException;
}
