/*
 * Applies the continuation of a d to one completed c_2 and settles the d's target with the
 * outcome. Results go to the target's d method and thrown exceptions go to its c method.
 */
package c.c.b.a.g;

public final class e implements Runnable {
    public final d b;
    public final c_2 a;

    @Override
    public final void run() {
        // A set d flag on the completed object skips the continuation. Instead the target's c_3
        // and d flags are set once under its lock a, and then b_4.a is called with it.
        if (((j) a).d) {
            j task = b.c;
            Object mLock;
            mLock = task.a;
            synchronized (mLock) {
                // A second pass finds c_3 already set and returns without calling b_4.a again.
                if (task.c_3) {
                    return;
                }
                task.c_3 = true;
                task.d = true;
            }
            task.b_4.a(task);
            return;
        }
        Object result;
        try {
            result = b.b.a(a);
        } catch (b_2 e) {
            // A b_2 is unwrapped, so the target receives its cause when that cause is an
            // Exception, and the b_2 itself otherwise.
            if (e.getCause() instanceof Exception) {
                b.c.c((Exception) e.getCause());
                return;
            } else {
                b.c.c(e);
                return;
            }
        } catch (Exception e) {
            b.c.c(e);
            return;
        }
        b.c.d(result);
    }

    public e(d ownerListener, c_2 completedTask) {
        b = ownerListener;
        a = completedTask;
    }
}
