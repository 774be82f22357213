/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached.
 * Login starts the sign-in screen (action LOGIN_ACTION, extra "permissions") for result; its
 * result, handed on through CallbackManager, becomes the callback and the current token:
 * RESULT_OK with "access_token", "application_id", "user_id" and "expires_in" (seconds) logs in,
 * RESULT_OK with "error" fails with that message, anything else is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Only clears the token; the SDK's logOut also clears the current profile.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent login = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    long expires = System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000;
                    AccessToken token = new AccessToken(data.getStringExtra("access_token"),
                            data.getStringExtra("application_id"), data.getStringExtra("user_id"), new Date(expires));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
