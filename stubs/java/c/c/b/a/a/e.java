// Stand-in for the ad service's ad request (the shrunk c.c.b.a.a.e and its builder e.a_2). Carries nothing.
package c.c.b.a.a;

public class e {

    public e(a_2 builder) {
    }

    public static class a_2 {
    }
}
