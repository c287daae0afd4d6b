/*
 * Hands each completed c_2 to its Executor as an e built from this object and that c_2. The e then
 * applies continuation b and settles target c, on whatever thread the Executor chooses.
 */
package c.c.b.a.g;

import c.c.b.a.e.a.ej1;

import java.util.concurrent.Executor;

public final class d<TResult, TContinuationResult> implements i<TResult> {
    public final Executor a;
    public final ej1<TResult, TContinuationResult> b;
    public final j<TContinuationResult> c;

    public d(Executor executor, ej1<TResult, TContinuationResult> continuation, j<TContinuationResult> task) {
        this.a = executor;
        b = continuation;
        c = task;
    }

    @Override
    public final void a(c_2<TResult> completed) {
        a.execute(new e(this, completed));
    }
}
