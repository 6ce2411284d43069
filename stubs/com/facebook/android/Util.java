/* Stand-in for the Facebook Android SDK: JSON helper for service answers (not the real library). */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /** Parses an answer; an answer holding "error" throws FacebookError with the error's message. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        // Checks only error; the real helper also rejects false and error_code answers.
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.optString("error"));
        }
        return json;
    }
}
