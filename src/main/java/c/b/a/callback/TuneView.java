/*
 * Declares an interface with no members; implementing it requires no methods.
 */
package c.b.a.callback;

public interface TuneView {
}
