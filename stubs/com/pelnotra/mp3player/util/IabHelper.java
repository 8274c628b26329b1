// Stand-in for the in-app billing helper (IabHelper of Google's Play Billing sample), which talks to
// Google Play. Setup always succeeds and the inventory holds no purchase, so the app stays unpaid;
// only a test's own call to setPurchaseForTest can put a purchase into it. No key is made or checked.
package com.pelnotra.mp3player.util;

import android.content.Context;
import android.util.Log;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // The purchase every inventory holds; null (the default) means the user bought nothing.
    private static Purchase sTestPurchase;

    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mAsyncInProgress;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    // For tests only: the purchase later inventories hold; null removes it again.
    public static void setPurchaseForTest(Purchase purchase) {
        sTestPurchase = purchase;
    }

    // The public key is ignored: there is no store whose signatures could be checked.
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    // Listeners are called at once, on the caller's thread.
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        logDebug(result.toString());
        if (listener != null) listener.onIabSetupFinished(result);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't refresh inventory: another async operation is in progress.");
        }
        mAsyncInProgress = true;
        try {
            Inventory inv = new Inventory();
            if (sTestPurchase != null) inv.addPurchase(sTestPurchase);
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            logDebug(result.toString());
            if (listener != null) listener.onQueryInventoryFinished(result, inv);
        } finally {
            mAsyncInProgress = false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
