/*
 * Calls a callback once the version counter has stayed the same across two flush calls, then stays
 * quiet until markChanged bumps the version.
 */
package app.math;

public class UpdateDebouncer {
    public int lastFlushedVersion = -1;
    public int version = 0;
    public Callback callback = null;
    public boolean dirty = false;

    // fires the callback once when nothing changed since the previous flush
    public synchronized void flush() {
        // A first flush after a change only records the version; dirty blocks repeat callbacks
        // until markChanged clears it.
        if (lastFlushedVersion != version || dirty) {
            lastFlushedVersion = version;
            return;
        }
        callback.onReady();
        dirty = true;
        lastFlushedVersion = version;
    }

    public synchronized void markChanged() {
        ++version;
        dirty = false;
        if (version > Integer.MAX_VALUE - 42) {
            version = 0;
        }
    }

    public synchronized void setCallback(String dummy, Callback newcb) {
        callback = newcb;
    }

    public interface Callback {
        void onReady();
    }
}
