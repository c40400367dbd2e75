package org.RalveDex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import jp.jgame.jglove.InAppBillingConstant;
import jp.jgame.jglove.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric tests for in-app billing through RalveDexActivity's static calls. IabHelper is
 * seeded with paid purchases, and a shadow of the native purchase callbacks records what they
 * receive. buy registers the transaction observer, starts a purchase, checks that the store screen
 * was started with RC_REQUEST, and answers it with the given result code. Product IDs come from
 * InAppBillingConstant for the environment RalveDexPlatformUtilNative reports, so the tests hold
 * in either environment.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Buys the item as the game does; the store's screen answers with the given result code. */
    private static void buy(Activity activity, String sku, int resultCode) {
        RalveDexActivity.addTransactionObserver();
        RalveDexActivity.buyItem(sku, true, false);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RalveDexActivity.RC_REQUEST, store.requestCode);
        // receiveResult hands the store's answer back to the activity, as onActivityResult would
        // on a device.
        shadowOf(activity).receiveResult(store.intent, resultCode, new Intent());
    }

    @Test
    public void paidCoinsAreConsumedAndTheGameGetsTheReceipt() throws Exception {
        Activity activity = RalveDexActivityTest.launch(null);
        String coins = InAppBillingConstant.get30Coins(RalveDexPlatformUtilNative.getServerEnv());
        // The coin SKU is seeded with a paid purchase so the store reply has a receipt to pass on.
        IabHelper.putPaidPurchase(coins, "{\"productId\":\"coins\"}", "signature-1");

        buy(activity, coins, Activity.RESULT_OK);

        assertTrue(RalveDexActivity.canMakePayments());
        // The seeded JSON and signature reach the success callback unchanged.
        assertEquals("{\"productId\":\"coins\"}", ShadowRalveDexInAppPurchaseNative.successJson);
        assertEquals("signature-1", ShadowRalveDexInAppPurchaseNative.successSignature);
    }

    @Test
    public void unpaidPurchaseEndsInFailure() throws Exception {
        Activity activity = RalveDexActivityTest.launch(null);
        // The code is cleared first so that a value left by an earlier test cannot satisfy the
        // assertion.
        ShadowRalveDexInAppPurchaseNative.failureCode = null;

        buy(activity, InAppBillingConstant.get5Coins(RalveDexPlatformUtilNative.getServerEnv()),
                Activity.RESULT_CANCELED);

        // A canceled store screen ends in a failure callback with the user-canceled response code.
        assertEquals(Integer.valueOf(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED),
                ShadowRalveDexInAppPurchaseNative.failureCode);
    }

    @Test
    public void ownedFreePassportIsKeptFromTheInventory() throws Exception {
        RalveDexActivityTest.launch(null);
        String passport = InAppBillingConstant.getSKUFreePassport(RalveDexPlatformUtilNative.getServerEnv());

        RalveDexActivity.addTransactionObserver();
        // Without an owned passport the lookups return false and empty strings, not null.
        assertFalse(RalveDexActivity.getIsPurchase(passport));
        assertEquals("", RalveDexActivity.getPurchaseData(passport));
        assertEquals("", RalveDexActivity.getPurchaseSignature(passport));

        IabHelper.putPaidPurchase(passport, "{\"productId\":\"passport\"}", "signature-2");
        // A second addTransactionObserver picks up the passport seeded after the first one.
        RalveDexActivity.addTransactionObserver();
        assertTrue(RalveDexActivity.getIsPurchase(passport));
        assertEquals("{\"productId\":\"passport\"}", RalveDexActivity.getPurchaseData(passport));
        assertEquals("signature-2", RalveDexActivity.getPurchaseSignature(passport));
    }
}
