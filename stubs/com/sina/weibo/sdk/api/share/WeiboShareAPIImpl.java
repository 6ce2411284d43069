/* Stand-in for the Sina Weibo Android SDK: a share API whose client app is always there; it keeps every request it is sent (not the real library). */
package com.sina.weibo.sdk.api.share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareAPIImpl implements IWeiboShareAPI {
    /** Every request passed to sendRequest, in order (null entries included). */
    public final List<SendMessageToWeiboRequest> sentRequests =
            Collections.synchronizedList(new ArrayList<SendMessageToWeiboRequest>());

    WeiboShareAPIImpl() {
    }

    @Override
    public boolean isWeiboAppInstalled() {
        return true;
    }

    @Override
    public boolean isWeiboAppSupportAPI() {
        return true;
    }

    /** The client app counts as installed, so the listener is never called. */
    @Override
    public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
    }

    /**
     * Ignores showDownloadDialog and checks nothing, while the real SDK throws WeiboShareException
     * when the client app is missing or too old.
     */
    @Override
    public boolean checkEnvironment(boolean showDownloadDialog) {
        return true;
    }

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean sendRequest(SendMessageToWeiboRequest request) {
        sentRequests.add(request);
        return true;
    }
}
