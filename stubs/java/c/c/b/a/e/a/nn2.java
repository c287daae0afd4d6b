// Stand-in for the ad service's internal ad manager (the shrunk c.c.b.a.e.a.nn2): it has no remote ad service.
package c.c.b.a.e.a;

public class nn2 {

    public vl2 e = null;
}
