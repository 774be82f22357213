/*
 * Wraps Google Play in-app billing (API version 3, item type inapp) for the native app. onCreate
 * binds to the Play Store billing service. Once it connects, the stored IInAppBillingService is
 * used at once by onQueryPurchases to consume owned items. Later, onQueryItems uses it to fetch
 * product details as JSON, and onPurchase uses it to open the purchase screen. The result of that
 * screen returns through onActivityResult, which reports either purchase data with its signature,
 * or a result code with a message, to native code through nativeCompletePurchase. While mService
 * is null, every billing method's call throws, the exception is caught, and the method only logs.
 */
package com.talvitec.davinci.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentsAPI extends ActivityService {

    private static final String TAG = "PaymentsAPI";
    private final int nAppVersion = 3;
    /**
     * onActivityResult uses this request code to recognise results from the purchase screen that
     * onPurchase starts.
     */
    private final int PURCHASE_REQ_CODE = 1001;
    private final String szHash = "g6Ra9GyXod9orTJkOVzTzJt8T6Q";

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    IInAppBillingService mService;
    private final Activity activity;
    private final DaVinci davinci;
    /**
     * On connection, the binder is stored as IInAppBillingService and owned purchases are consumed
     * immediately through onQueryPurchases.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            onQueryPurchases();
        }
    };

    public PaymentsAPI(Activity activity, DaVinci daVinci) {
        this.activity = activity;
        this.davinci = daVinci;
        // Runs before onCreate binds the service, so mService is still null at this point.
        nativePaymentInit();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "onCreate()");
        // Setting the package limits binding to the Play Store app; BIND_AUTO_CREATE starts the
        // service if it is not already running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Unbinds only while connected; after a disconnect, mService is null and the unbind is
        // skipped.
        if (mService!=null) {
            activity.unbindService(mServiceConn);

        }
    }
    /**
     * Returns the product detail objects passed through JSONUtil.wrap. With RESPONSE_CODE 0 and
     * two detail strings for skuList ["a","b"], the list holds two objects. A non-zero code or an
     * exception before the loop leaves the list empty.
     */
    public String onQueryItems(ArrayList<String> skuList) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        ArrayList<String> responseList = new ArrayList<String>();
        ArrayList<JSONObject> skuDetailsList = new ArrayList<>();
        Log.d(TAG, "onQueryItems() get sku details. package:" + activity.getPackageName());
        for (String sku:skuList)
            Log.d(TAG, "get details for sku:"+sku);


        try {
            // Uses API version 3 and type inapp, the same pair as every other billing call in this
            // class.
            Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            // The -1 default makes a missing RESPONSE_CODE count as failure, the same as any
            // non-zero code.
            int response = skuDetails.getInt("RESPONSE_CODE",-1);

            if (response == 0){
                responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d(TAG, "getSkuDetails response OK. product/sku count:" + responseList.size());
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    // getString throws when price is absent, so the first entry without a price
                    // ends the loop and the entries after it are dropped.
                    object.getString("price");
                    Log.d(TAG, "Product SKU from getSkuDetails:" + sku);
                    skuDetailsList.add(object);
                }
            } else  {
                Log.d(TAG, "Bad response from getSkuDetails:" + response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  JSONUtil.wrap(skuDetailsList).toString();
    }
    public void onPurchase(String product, String productID) {
        try {
            Log.d(TAG, "Initiate purchase request for sku:" + product);
            // product goes in as the SKU argument and productID as the developer payload argument
            // of getBuyIntent.
            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                    product, "inapp", productID);
            int repsonseCode = buyIntentBundle.getInt("RESPONSE_CODE",-1);

            if (repsonseCode == 0) {
                Log.d(TAG, "getBuyIntent OK");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                if (pendingIntent == null) {
                    Log.e(TAG, "unable to get pendingIntent. purchase failed.");
                } else {
                    // The outcome arrives later in onActivityResult under PURCHASE_REQ_CODE.
                    // Failures before this point are only logged, so native code gets no
                    // completion call for them.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            PURCHASE_REQ_CODE, new Intent(),
                            0,
                            0,
                            0);
                }
            } else {
                Log.e(TAG, "Failed call to getBuyIntent. Response code:" + repsonseCode);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every activity result, including results for other request codes.
        davinci.onWindowFocusChanged(true);
        if (requestCode != PURCHASE_REQ_CODE) {
            return;
        }
        if (data == null) {
            Log.e(TAG, "Null data in IAB activity result.");
            return;
        }
        int responseCode = data.getExtras().getInt("RESPONSE_CODE",-1);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // There are four outcomes. Success sends an empty code and message together with the
        // purchase data and signature. Each failure sends resultCode as text with a message and
        // empty data; for example, RESULT_CANCELED (0) sends "0" with "User cancelled", and
        // RESULT_OK (-1) with a bad billing response sends "-1".
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            Log.d(TAG, "Successful resultcode from purchase activity.");
            Log.d(TAG, "Purchase data: " + purchaseData);
            Log.d(TAG, "Data signature: " + dataSignature);
            Log.d(TAG, "Extras: " + data.getExtras());
            Log.d(TAG, "Expected item type: " + "inapp");
            if (purchaseData == null || dataSignature == null) {
                Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
                Log.d(TAG, "Extras: " + data.getExtras().toString());
                // resultCode is RESULT_OK here, so the code sent is "-1".
                nativeCompletePurchase(""+resultCode,"Bad data from purchase! - this is bad!","","");
                return;
            }
            try {
                nativeCompletePurchase("","",purchaseData,dataSignature);
            } catch (Exception e) {
                nativeCompletePurchase("0","Cannot parse response JSON - this is bad!","","");
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + responseCode);
            nativeCompletePurchase("" + resultCode,"Problem purchasing item","","");
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "Purchase canceled - Response: " + responseCode);
            nativeCompletePurchase("" + resultCode,"User cancelled","","");
        }
        else {
            Log.e(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + responseCode);
            nativeCompletePurchase("" + resultCode,"Purchase failed","","");
        }
    }
    /**
     * Consumes every owned inapp item returned by getPurchases so that it can be bought again;
     * signatures and SKUs are only logged.
     */
    public void onQueryPurchases() {
        try {

            Log.d(TAG, "onQueryPurchases()");
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE",-1);
            if (response == 0) {
                Log.d(TAG, "onQueryPurchases reponse OK");
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                String signature,sku,purchaseData;
                // The three parallel lists are read at the same index i, with the loop length
                // taken from the purchase data list.
                for (int i=0; i<purchaseDataList.size(); ++i) {
                    if (purchaseDataList !=null) {
                       purchaseData = purchaseDataList.get(i);
                        Log.d(TAG, "purchaseData:" + purchaseData);
                        Log.e(TAG, "ERRORR!! we are consuming an unfulfilled order!! bad!");
                        onConsumePurchase(purchaseData);
                    }
                    if (signatureList!=null) {
                        signature = signatureList.get(i);
                        Log.d(TAG, "signature:" + signature);
                    }

                    if (ownedSkus!=null) {
                        sku = ownedSkus.get(i);
                        Log.d(TAG, "sku:" + sku);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when consumePurchase answers 0. A parse error, a missing purchaseToken or
     * a non-zero code returns false.
     */
    public boolean onConsumePurchase(String purchaseData) {
        try {
            Log.d(TAG, "Consuming token from data: " + purchaseData);
            // Unescape quotes before parsing the purchase JSON
            purchaseData = purchaseData.replace("\\\"","\"");
            Log.d(TAG, "cleaned up data: " + purchaseData );
            JSONObject jRec = new JSONObject(purchaseData);
            String purchaseToken = jRec.getString("purchaseToken");
            Log.d(TAG, "Consuming token: " + purchaseToken);
            int response = mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
            if (response == 0) {
                Log.d(TAG, "Consume token OK.");
                return (true);

            } else  {
                Log.d(TAG, "Consume token FAILED:" + response);
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to consume token." + e);
        }
        return (false);
    }

    private static native void nativePaymentInit();
    /**
     * An empty resultCode and message mean success. On any failure, purchaseData and signature are
     * empty strings.
     */
    private static native void nativeCompletePurchase(String resultCode,String message,String purchaseData,String signature);
}
