/* Stand-in for the Facebook Android SDK: a local sign-in and feed service for one stand-in account, with no network (not the real library). */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final String ACCOUNT_ID = "100000000000001";
    private static final String ACCOUNT_NAME = "Stand-in User";
    private static final String ACCOUNT_EMAIL = "stand-in.user@example.com";
    private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

    /** Feed messages posted in this process, shared by every instance, for the duplicate check. */
    private static final Set<String> postedMessages = new HashSet<String>();
    private static int lastPostId;

    private String accessToken;
    /** Expiry in epoch milliseconds; 0 means the token does not expire. */
    private long accessExpires;

    /**
     * The app id is ignored; the real Facebook constructor keeps it and throws
     * IllegalArgumentException when it is null.
     */
    public Facebook(String appId) {
    }

    /** Signs in the stand-in account at once and reports it to listener.onComplete. */
    public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = "stand-in-token-" + System.currentTimeMillis();
        accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(SESSION_SECONDS));
        listener.onComplete(values);
    }

    /** Sign-in completes in authorize2, so there is no activity result to take. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Only "me" is answered: the account's name, email and id. */
    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * "me" answers the account; a POST to "me/feed" keeps params' "message" and answers a new id,
     * or the duplicate error (#506) when that message was posted before.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        // Answered locally, with no Graph API call; the real method sends an HTTP request and
        // returns the server's text.
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used to query information about the current user.", 2500);
            }
            if ("me".equals(graphPath)) {
                return new JSONObject().put("name", ACCOUNT_NAME).put("email", ACCOUNT_EMAIL)
                        .put("id", ACCOUNT_ID).toString();
            }
            if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
                String message = params.getString("message");
                synchronized (postedMessages) {
                    if (!postedMessages.add(message)) {
                        return error("(#506) Duplicate status message", 506);
                    }
                    return new JSONObject().put("id", ACCOUNT_ID + "_" + (++lastPostId)).toString();
                }
            }
            return error("Unsupported request: " + httpMethod + " " + graphPath, 100);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String error(String message, int code) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", "OAuthException").put("code", code)).toString();
    }

    /** Ends the session. */
    public void logout(Context context) {
        // Only the local token is cleared; the real logout also calls the server and returns its
        // answer as a String.
        accessToken = null;
        accessExpires = 0;
    }

    public boolean isSessionValid() {
        return accessToken != null && accessToken.length() > 0
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }
}
