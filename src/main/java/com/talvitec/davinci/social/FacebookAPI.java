/*
 * Connects native code to the Facebook SDK for login, logout and Graph API requests. A single
 * AtomicReference holds the session state. Login callbacks, logout, onResume and getSessionState
 * all write it, and state changes reach native dispatchStateChange as the enum ordinal through
 * daVinci.post. SDK setup runs in a background task from onCreate and onResume after
 * daVinci.waitOnServices, and only after that does onActivityResult pass login results on.
 * Requests are built on the caller's thread but started on the UI thread, and results return
 * through FacebookRequestCallback via daVinci.post.
 */
package com.talvitec.davinci.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.util.JSONUtil;
import com.talvitec.davinci.util.ThreadUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// The FacebookAPI can be used to perform login and Graph API requests via Facebook.
public class FacebookAPI extends ActivityService {
    private static final String TAG = "FacebookAPI";
    /**
     * Sent through dispatchError in place of an SDK message when the user cancels the login
     * dialog.
     */
    private static final String LOGIN_CANCELLED_ERROR = "LoginCancelled";

    private final DaVinci daVinci;
    private final Activity activity;
    /**
     * Created by initFacebook and null until then; it also serves as that method's initialized
     * flag.
     */
    private CallbackManager facebookCallbacks;
    /**
     * Atomic because the executor task in onResume, SDK callbacks and public callers all write it.
     */
    private AtomicReference<FacebookSessionState> fbSessionState;

    public FacebookAPI(DaVinci daVinci) {
        this.daVinci = daVinci;
        activity = daVinci.getMainActivity();
        // Starting LOGGED_OUT means onResume reports a change when a saved token is already
        // present at startup.
        fbSessionState = new AtomicReference<>(FacebookSessionState.LOGGED_OUT);
        nativeFacebookInit();
    }

    public void login(final List<String> permissions) {
        // getSessionState rereads the current token, so an expired token also starts a new login;
        // the outcome arrives later through loginCallback.
        if (getSessionState() != FacebookSessionState.LOGGED_IN) {
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();

        // The state is set and dispatched unconditionally, so logging out while already logged out
        // still sends an update to native code.
        fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        dispatchStateUpdate();
    }

    // Send a graph request for the current logged in user with the provided fields. The callback
    //   will be called with the results.
    public void loadMe(final List<String> fields, final FacebookRequestCallback callback) {
        final GraphRequest loadMeRequest = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        // On error the callback gets success=false and the SDK error text;
                        // otherwise it gets the user object serialized as a JSON string.
                        if (response.getError() != null) {
                            Log.d(TAG, "LoadMeRequest Error: " + response.getError().getErrorMessage());
                            executeCallback(callback, false, response.getError().getErrorMessage());
                        } else {
                            executeCallback(callback, true, user.toString());
                        }
                    }
                });

        // JSONUtil joins the requested names into the single "fields" parameter that the me
        // request sends.
        String meFields = JSONUtil.joinFields(fields);
        Bundle params = new Bundle();
        params.putString("fields", meFields);
        loadMeRequest.setParameters(params);

        Log.d(TAG, "Sending LoadMeRequest with fields: " + meFields);
        executeRequest(loadMeRequest);
    }

    // Execute a Graph API request with the provided path, jsonParameters string, and HTTP Method.
    public void graphRequest(final String path, final String jsonParameters,
                             final int httpMethod, final FacebookRequestCallback callback) {
        // An out-of-range index falls back to GET; see httpMethodFor.
        HttpMethod method = httpMethodFor(httpMethod);
        Bundle params;
        // Null or empty means no parameters; any other value must parse as a JSON object, which
        // JSONUtil then turns into a Bundle.
        if(jsonParameters == null || jsonParameters.equals("")) {
            // No parameters given
            params = new Bundle();
        } else {
            // Try to parse the parameter structure
            try {
                JSONObject jsonObj = new JSONObject(jsonParameters);
                params = JSONUtil.toBundle(jsonObj);
            } catch(JSONException e) {
                Log.d(TAG, "Error parsing jsonParameters: " + e.getMessage()
                        + ", parameters: " + jsonParameters);
                // A parse failure is reported through the callback, and the return ensures no
                // request is sent.
                executeCallback(callback, false, "Failed to parse jsonParameters: "
                        + e.getMessage());
                return;
            }
        }
        final GraphRequest apiRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                path,
                params,
                method,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            executeCallback(callback, false, response.getError().getErrorMessage());
                        } else {
                            // On success the raw response body text is passed on unparsed, so the
                            // callback's owner decodes the JSON.
                            executeCallback(callback, true, response.getRawResponse());
                        }
                    }
                });

        Log.d(TAG, "Sending GraphRequest to path: " + path + ", with parameters: " + jsonParameters);
        executeRequest(apiRequest);
    }

    public boolean share(Bundle bundle) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wait on services and the SDK setup run on the executor, off the thread that calls
        // onCreate.
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                daVinci.waitOnServices();
                initFacebook();
            }
        });
    }

    @Override
    public void onResume() {
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                daVinci.waitOnServices();
                // Repeated here so this task does not depend on the onCreate task having finished;
                // initFacebook's null check makes the repeat do nothing once callbacks exist.
                initFacebook();

                // Sync the login state with the current access token and report any change.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if( token != null) {
                    // compareAndSet dispatches only on a real transition; for example, a token
                    // present while the state is already LOGGED_IN sends nothing. Unlike
                    // getSessionState, this check ignores token expiry.
                    if (fbSessionState.compareAndSet(FacebookSessionState.LOGGED_OUT,
                            FacebookSessionState.LOGGED_IN)) {
                        dispatchStateUpdate();
                    }
                } else {
                    if (fbSessionState.compareAndSet(FacebookSessionState.LOGGED_IN,
                            FacebookSessionState.LOGGED_OUT)) {
                        dispatchStateUpdate();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results that arrive before initFacebook has created the manager are dropped.
        if (facebookCallbacks != null) {
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getAccessToken() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        // Returns an empty string, never null, when there is no token; getApplicationId and
        // getUserId follow the same rule.
        return token == null ? "" : token.getToken();
    }

    public String getApplicationId() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getApplicationId();
    }

    public String getUserId() {
        AccessToken token =  AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getUserId();
    }

    public FacebookSessionState getSessionState() {
        // Recomputes the state from the current token on every call and overwrites the stored
        // value, but never dispatches a state update, even when the value changes.
        AccessToken token =  AccessToken.getCurrentAccessToken();
        if( token == null ) {
            fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        } else if (token.isExpired()) {
            fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        } else {
            fbSessionState.set(FacebookSessionState.LOGGED_IN);
        }
        return fbSessionState.get();
    }

    /**
     * Registered with LoginManager in initFacebook. Success sets LOGGED_IN and dispatches a state
     * update. Cancel and error set LOGGED_OUT but send only an error message, never a state
     * change.
     */
    private final FacebookCallback<LoginResult> loginCallback =
            new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    fbSessionState.set(FacebookSessionState.LOGGED_IN);
                    dispatchStateUpdate();
                }

                @Override
                public void onCancel() {
                    fbSessionState.set(FacebookSessionState.LOGGED_OUT);
                    dispatchErrorMessage(LOGIN_CANCELLED_ERROR);
                }

                @Override
                public void onError(FacebookException e) {
                    fbSessionState.set(FacebookSessionState.LOGGED_OUT);
                    dispatchErrorMessage(e.getMessage());
                }
            };

    private void initFacebook () {
        if (facebookCallbacks == null) {
            // sdkInitialize is skipped when the SDK reports it is already initialized, so this
            // method only needs to create and register the callback manager.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext());
            }

            facebookCallbacks = CallbackManager.Factory.create();

            // Register the login callback handler
            LoginManager.getInstance().registerCallback(facebookCallbacks, loginCallback);
        }
    }

    private void executeRequest(final GraphRequest fbRequest) {
        // executeBatchAsync is always called on the main thread; from any other thread the call is
        // posted there with runOnUiThread.
        if( ThreadUtil.isMainThread() ) {
            GraphRequest.executeBatchAsync(fbRequest);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GraphRequest.executeBatchAsync(fbRequest);
                }
            });
        }
    }

    private void dispatchStateUpdate() {
        // The state is read before posting, so the value dispatched is the one at call time even
        // if it changes before the runnable runs.
        final FacebookSessionState state = fbSessionState.get();
        daVinci.post(new Runnable() {
            @Override
            public void run() {
                // Native code receives the declaration index of the FacebookSessionState constant,
                // so reordering the enum changes the numbers it sees.
                dispatchStateChange(state.ordinal());
            }
        });
    }

    private void executeCallback(final FacebookRequestCallback callback, final boolean success,
                                 final String message) {
        daVinci.post(new Runnable() {
            @Override
            public void run() {
                // Every request result passes through daVinci.post, not straight from the SDK
                // callback thread.
                callback.onResult(success, message);
            }
        });
    }

    private void dispatchErrorMessage(final String errorMessage) {
        daVinci.post(new Runnable() {
            @Override
            public void run() {
                dispatchError(errorMessage);
            }
        });
    }

    /**
     * Maps an integer from native code to HttpMethod by declaration order; for example, -1 or
     * values().length both give GET.
     */
    private static HttpMethod httpMethodFor(final int ordinal) {
        HttpMethod[] vals = HttpMethod.values();
        if (ordinal < 0 || ordinal >= vals.length) {
            return HttpMethod.GET;
        } else {
            return vals[ordinal];
        }
    }

    private native static void nativeFacebookInit();
    private native void dispatchStateChange(int state);
    private native void dispatchError(String errorMessage);
}
