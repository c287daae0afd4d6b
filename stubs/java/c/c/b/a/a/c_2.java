// Stand-in for the ad service's ad listener (the shrunk c.c.b.a.a.c_2). The stand-in ad never calls it.
package c.c.b.a.a;

public abstract class c_2 {

    public void B() {
    }

    public void D() {
    }

    public void i() {
    }

    /** Ad closed. */
    public void f() {
    }

    /** Ad failed to load. */
    public void r(m error) {
    }
}
