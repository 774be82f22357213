/*
 * Tests connect the payments service to the billing stub, or to no billing at all, and check
 * product queries, starting a purchase, the engine call for each purchase result, and consuming
 * owned purchases. The stub is created per test, so the products and owned purchases added to it
 * before startWithBilling are what the service finds when it connects.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.talvitec.davinci.audio.AudioService;
import com.talvitec.davinci.payments.PaymentsAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PaymentsTest extends AppTest {
    private static final ArrayList<String> SKUS = new ArrayList<>(List.of("gems", "coins"));

    private final InAppBillingService billing = new InAppBillingService(RuntimeEnvironment.getApplication());
    private PaymentsAPI payments;

    private void startWithBilling() {
        // The binding must be registered before start(): only then does binding this intent, with
        // its explicit store package, hand back the stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        start();
        payments = DaVinci.getService(PaymentsAPI.class);
    }

    @Test
    public void queriesTheDetailsOfKnownProducts() throws Exception {
        billing.addProduct("gems", "$0.99");
        startWithBilling();
        JSONArray details = new JSONArray(payments.onQueryItems(SKUS));
        // coins is unknown to the stub, so only the gems details come back.
        assertEquals(1, details.length());
        assertEquals("gems", details.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", details.getJSONObject(0).getString("price"));

        billing.responseCode = 3; // billing unavailable
        // The stub still fills DETAILS_LIST here, so the empty array shows that the service checks
        // the response code first.
        assertEquals("[]", payments.onQueryItems(SKUS));
    }

    @Test
    public void withoutBillingNothingIsQueriedOrBought() {
        start();
        payments = DaVinci.getService(PaymentsAPI.class);
        assertEquals("[]", payments.onQueryItems(SKUS));
        payments.onPurchase("gems", "payload");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void aPurchaseStartsTheBuyScreenAndEachResultReachesTheEngine() throws Exception {
        billing.addProduct("gems", "$0.99");
        startWithBilling();
        payments.onPurchase("coins", "payload");
        // For an unknown SKU the stub answers 4 with no BUY_INTENT, so nothing is started.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        payments.onPurchase("gems", "payload");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        assertEquals("gems", shadowOf(activity).getNextStartedActivity().getStringExtra("sku"));

        result(Activity.RESULT_OK, 0, "{\"purchaseToken\":\"t1\"}", "sig");
        result(Activity.RESULT_OK, 0, "{\"purchaseToken\":\"t1\"}", null);
        result(Activity.RESULT_OK, 7, null, null);
        result(Activity.RESULT_CANCELED, 1, null, null);
        result(Activity.RESULT_FIRST_USER, 6, null, null);
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
        // Six results give five entries, traced in order. OK with data and signature passes both
        // through, with the first two fields empty. A missing signature and a non-zero response
        // under OK each give -1. RESULT_CANCELED gives 0. RESULT_FIRST_USER, which is 1, gives 1.
        // The result with no intent adds nothing.
        assertEquals(List.of(", , {\"purchaseToken\":\"t1\"}, sig",
                "-1, Bad data from purchase! - this is bad!, , ",
                "-1, Problem purchasing item, , ",
                "0, User cancelled, , ",
                "1, Purchase failed, , "), engine("nativeCompletePurchase"));

        // Any other result only gives the focus back.
        controller.windowFocusChanged(false);
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        // An unpaused audio service is how the returned focus shows here.
        assertFalse(DaVinci.getService(AudioService.class).isPaused());
        assertEquals(5, engine("nativeCompletePurchase").size());
    }

    @Test
    public void ownedPurchasesAreConsumedOnConnection() throws Exception {
        billing.addOwned("gems", "owned-1");
        billing.addOwned("coins", "owned-2");
        startWithBilling();
        // The owned list is already empty right after start, so both owned purchases were consumed
        // on connection.
        assertTrue(billing.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        billing.addOwned("gems", "owned-3");
        // The token sits in backslash-escaped JSON, {\"purchaseToken\":\"owned-3\"}, which is
        // accepted. The second call then fails because the stub answers 8 for an already consumed
        // token, and the third call has no purchaseToken.
        assertTrue(payments.onConsumePurchase("{\\\"purchaseToken\\\":\\\"owned-3\\\"}"));
        assertFalse(payments.onConsumePurchase("{\"purchaseToken\":\"owned-3\"}"));
        assertFalse(payments.onConsumePurchase("{\"productId\":\"gems\"}"));

        controller.pause().stop().destroy();
        // Destroying the activity is expected to unbind the billing connection exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private void result(int resultCode, int response, String data, String signature) {
        Intent result = new Intent().putExtra("RESPONSE_CODE", response)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(1001, resultCode, result);
    }
}
