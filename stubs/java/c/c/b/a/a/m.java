// Stand-in for the ad service's load error (the shrunk c.c.b.a.a.m). Carries nothing.
package c.c.b.a.a;

public class m {
}
