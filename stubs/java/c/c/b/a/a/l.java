// Stand-in for the ad service's interstitial ad (the shrunk c.c.b.a.a.l that PreferenceActivity uses).
// It never loads or shows an ad: nothing is requested, nothing is ever loaded.
package c.c.b.a.a;

import android.content.Context;

import c.c.b.a.e.a.nn2;

public class l {

    public final nn2 a = new nn2();

    public l(Context context) {
    }

    /** Ad unit id; kept only. */
    public void c(String adUnitId) {
    }

    /** Load request: no ad is ever loaded. */
    public void a(e request) {
    }

    /** Ad listener: never called, as no ad loads or closes. */
    public void b(c_2 listener) {
    }

    /** Show: there is never an ad to show. */
    public void e() {
    }
}
