/* Stand-in for the Sina Weibo Android SDK: an error of the SDK (not the real library). */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
