/* Stand-in for the Sina Weibo Android SDK: makes the share API (not the real library). */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {

    private WeiboShareSDK() {
    }

    /** Answers a WeiboShareAPIImpl, which keeps the requests it is sent. */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        // Ignores context and appKey, unlike the real SDK.
        return new WeiboShareAPIImpl();
    }
}
