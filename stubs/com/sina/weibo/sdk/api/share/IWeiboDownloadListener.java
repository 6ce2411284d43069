/* Stand-in for the Sina Weibo Android SDK: told when the user declines to install the client app (not the real library). */
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {
    void onCancel();
}
