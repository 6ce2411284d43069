/* Stand-in for the Facebook Android SDK: an error answered by the service (not the real library). */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    /**
     * Takes a message only; the real class also offers a constructor with type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
