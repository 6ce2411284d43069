/* Stand-in for the Sina Weibo Android SDK: signs in a stand-in account at once, with no client app or network (not the real library). */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private static final String ACCOUNT_UID = "1000000001";
    private static final long SESSION_SECONDS = 30L * 24 * 60 * 60;

    /**
     * Ignores both arguments, while the real handler signs in through the activity with these
     * settings.
     */
    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
    }

    /** Reports the stand-in account's token to listener.onComplete before returning. */
    public void authorize(WeiboAuthListener listener) {
        Bundle values = new Bundle();
        values.putString("uid", ACCOUNT_UID);
        values.putString("access_token", "stand-in-weibo-token-" + System.currentTimeMillis());
        values.putString("expires_in", String.valueOf(SESSION_SECONDS));
        listener.onComplete(values);
    }

    /** Sign-in completes in authorize, so there is no activity result to take. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
