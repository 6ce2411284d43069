/* Stand-in for the Facebook Android SDK: an error of the sign-in dialog; the stand-in never raises it (not the real library). */
package com.facebook.android;

public class DialogError extends Throwable {

    /**
     * Takes a message only; the real constructor also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
