/* Stand-in for the Sina Weibo Android SDK: an error of the share API; the stand-in never raises it (not the real library). */
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends WeiboException {

    public WeiboShareException(String message) {
        super(message);
    }
}
