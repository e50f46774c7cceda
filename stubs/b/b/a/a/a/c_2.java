// Stand-in for the in-app billing helper that activity_inapp uses (under the names the code
// calls). There is no store here: setup reports the store as unavailable and no result is
// handled.
package b.b.a.a.a;

import android.content.Context;
import android.content.Intent;

public class c_2 {
    public c_2(Context context, String base64PublicKey) {
    }

    /** Debug logging on or off. */
    public void a(boolean enable) {
    }

    /** Starts the setup and reports its result. */
    public void a(c_3 listener) {
        listener.a(new d(3));
    }

    /** Handles a purchase result: none belongs to this helper. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Told when a purchase ends. */
    public interface b_2 {
        void a(d result, e purchase);
    }

    /** Told when the setup ends. */
    public interface c_3 {
        void a(d result);
    }
}
