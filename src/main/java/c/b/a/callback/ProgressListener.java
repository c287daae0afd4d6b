/*
 * Declares callbacks for an integer state event and string items added or removed.
 */
package c.b.a.callback;

public interface ProgressListener {

    void onStateChanged(int event);

    void onItemAdded(String item);

    void onItemRemoved(String item);
}
