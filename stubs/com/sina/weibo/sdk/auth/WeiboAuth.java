/* Stand-in for the Sina Weibo Android SDK: the app's sign-in settings (not the real library). */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

    /**
     * Ignores every argument; the real class keeps them for sign-in.
     */
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
