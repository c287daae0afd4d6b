// Stand-in for the ad service's remote interface (the shrunk c.c.b.a.e.a.vl2): no ad is ever loaded.
package c.c.b.a.e.a;

import android.os.RemoteException;

public class vl2 {

    /** Whether an ad is loaded: never. */
    public boolean Q() throws RemoteException {
        return false;
    }
}
