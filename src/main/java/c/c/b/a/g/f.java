/*
 * Passes the exception of a completed c_2 to the rj1 held by a g. Holding g's lock b during the
 * whole call means a listener nulled under that lock is never invoked afterwards.
 */
package c.c.b.a.g;

import c.c.b.a.e.a.qj1;
import c.c.b.a.e.a.rj1;

public final class f implements Runnable {
    public final g b;
    public final c_2 a;

    @Override
    public final void run() {
        synchronized (b.b) {
            rj1 listener = b.c;
            if (listener != null) {
                j completedTask = (j) a;
                Exception exception;
                synchronized (completedTask.a) {
                    exception = completedTask.f;
                }
                qj1 callbacks = listener.a;
                // Restores the thread's interrupt status when the failure was an interruption.
                if (exception instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                callbacks.c_3.b(2025, -1L, exception);
            }
        }
    }

    public f(g ownerListener, c_2 completedTask) {
        b = ownerListener;
        a = completedTask;
    }
}
