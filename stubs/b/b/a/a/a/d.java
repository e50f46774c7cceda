// Stand-in for the billing helper's result (see c_2).
package b.b.a.a.a;

public class d {
    final int response;

    d(int response) {
        this.response = response;
    }

    /** Whether the call succeeded. */
    public boolean b() {
        return response == 0;
    }
}
