/*
 * Stand-in for the deep-link attribution client's error (Branch), whose server can't be reached.
 */
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
