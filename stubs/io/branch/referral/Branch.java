/*
 * Stand-in for the deep-link attribution client (Branch), whose server can't be reached: a
 * session's referring params are read from the link itself, its query parameters, and a link
 * that can't be read that way answers an error.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException | UnsupportedOperationException e) {
            callback.onInitFinished(null, new BranchError("Cannot read link " + data + ": " + e.getMessage()));
            return false;
        }
        // Calls back before returning, where the library answers later.
        callback.onInitFinished(params, null);
        return true;
    }
}
