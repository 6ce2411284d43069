/* Stand-in for the Sina Weibo Android SDK: the share API (not the real library). */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {
    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    void registerWeiboDownloadListener(IWeiboDownloadListener listener);

    boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

    boolean registerApp();

    boolean sendRequest(SendMessageToWeiboRequest request);
}
