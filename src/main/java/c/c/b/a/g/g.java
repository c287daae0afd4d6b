/*
 * Forwards a completed c_2 to listener c through an f on the executor. This happens only when the
 * c_2's b() and d flags are both false and c is set.
 */
package c.c.b.a.g;

import c.c.b.a.e.a.rj1;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class g<TResult> implements i<TResult> {
    public final Executor a;
    public final Object b = new Object();
    @GuardedBy("mLock")
    public rj1 c;

    @Override
    public final void a(c_2<TResult> task) {
        if (task.b() || ((j) task).d) {
            return;
        }
        // f repeats this null check under the same lock, since c can change before the executor
        // runs it.
        synchronized (b) {
            if (c == null) {
                return;
            }
        }
        a.execute(new f(this, task));
    }

    public g(Executor executor, rj1 listener) {
        this.a = executor;
        this.c = listener;
    }
}
