/* Stand-in for the Sina Weibo Android SDK: a post to share (not the real library). */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public TextObject mediaObject;
}
