// Stand-in for the app store's billing, which can't be had here. It charges nobody and answers
// every purchase as unpaid; only a test's own call to setPaidForTest(true) makes it answer paid.
package com.appstore.billing;

import android.app.Activity;

public class BillingClient {

    /**
     * Told once per purchase whether it was paid.
     */
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean paidForTest = false;

    /**
     * For tests only: makes the following purchases answer paid (true) or unpaid (false).
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Buys productId for the user of activity and tells listener the outcome.
     */
    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(paidForTest);
    }
}
