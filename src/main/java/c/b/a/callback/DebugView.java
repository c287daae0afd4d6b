/*
 * Empty marker interface that declares no methods.
 */
package c.b.a.callback;

public interface DebugView {
}
