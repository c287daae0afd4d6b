/*
 * Declares one callback that receives a single string message.
 */
package c.b.a.callback;

public interface MessageListener {

    void onMessage(String what);
}
