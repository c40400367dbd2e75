/*
 * Stand-in for the store's in-app billing helper (outside code, not rebuilt here), with only the
 * members that RalveDexActivity calls. It answers unpaid: set-up succeeds, the inventory holds no
 * purchase and a purchase flow ends as the user's cancel. Only a test's own call to
 * putPaidPurchase puts a paid purchase into its store. No signature is checked.
 */
package jp.jgame.jglove.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** The action of the store's purchase screen. */
    public static final String ACTION_PURCHASE = "jp.jgame.jglove.util.PURCHASE";

    private static final Map<String, Purchase> store = new HashMap<String, Purchase>();

    private int mRequestCode = -1;
    private String mSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For a test only: the store holds a paid purchase of the sku. */
    public static void putPaidPurchase(String sku, String json, String signature) {
        store.put(sku, new Purchase(sku, json, signature));
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
                new Inventory(new HashMap<String, Purchase>(store)));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mSku = sku;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        Purchase purchase = store.get(mSku);
        if (resultCode == Activity.RESULT_OK && purchase != null) {
            mPurchaseListener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            mPurchaseListener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        store.remove(purchase.getSku());
        listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
    }

    public void dispose() {
    }
}
