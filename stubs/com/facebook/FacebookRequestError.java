/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached: see
 * GraphRequest and LoginManager for what it answers.
 */
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
