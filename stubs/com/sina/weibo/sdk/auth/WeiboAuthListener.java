/* Stand-in for the Sina Weibo Android SDK: sign-in callbacks (not the real library). */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    /** values holds "uid", "access_token" and "expires_in" (seconds); see Oauth2AccessToken.parseAccessToken. */
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
