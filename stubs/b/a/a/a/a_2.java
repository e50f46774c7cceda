// Stand-in for the store's in-app billing service that activity_inapp binds (under the names the
// code calls). There is no store here: it offers no buy intent and holds no purchases.
package b.a.a.a;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class a_2 {
    static final int BILLING_UNAVAILABLE = 3;

    /** Buy intent for a product: none, the store is unavailable. */
    public Bundle a(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return bundle;
    }

    /** Owned products: none. */
    public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return bundle;
    }

    /** Consumes a purchase: there is none to consume. */
    public int b(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    public static class a_3 {
        /** The service behind the binder that the store hands over. */
        public static a_2 a(IBinder binder) {
            return new a_2();
        }
    }
}
