/*
 * Stand-in for the Facebook SDK (sign-in and the Graph API), whose service can't be reached: see
 * GraphRequest and LoginManager for what it answers.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
