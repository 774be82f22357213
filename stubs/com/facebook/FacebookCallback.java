/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached: see
 * GraphRequest and LoginManager for what it answers.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
