// Stand-in for the billing helper's purchase (see c_2): this store never makes one.
package b.b.a.a.a;

public class e {
}
