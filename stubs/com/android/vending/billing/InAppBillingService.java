/*
 * Stand-in for the store's billing service, which is not served. It answers unpaid: it knows no
 * products, owns nothing, and a purchase screen it starts ends with nothing bought. Only a test's
 * own call adds a product (addProduct), an owned purchase (addOwned) or sets the answer code
 * (responseCode, 0 for OK).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String> ownedSkus = new LinkedHashMap<>();
    private final Map<String, String> ownedData = new LinkedHashMap<>();
    public int responseCode = 0;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
    }

    public void addOwned(String sku, String purchaseToken) throws JSONException {
        ownedSkus.put(purchaseToken, sku);
        ownedData.put(purchaseToken, new JSONObject().put("productId", sku).put("purchaseToken", purchaseToken).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = answer();
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = answer();
        if (!products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4); // item unavailable
            return result;
        }
        Intent purchase = new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        // The buy screen here is an activity for PURCHASE_ACTION in the app's process, where the
        // store's intent opens the store's own purchase screen.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = answer();
        // No INAPP_DATA_SIGNATURE_LIST is added and continuationToken is ignored, while the store
        // service returns a signature for each purchase and may page results with a continuation
        // token.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus.values()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData.values()));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (responseCode != 0) {
            return responseCode;
        }
        ownedSkus.remove(purchaseToken);
        return ownedData.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private Bundle answer() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
