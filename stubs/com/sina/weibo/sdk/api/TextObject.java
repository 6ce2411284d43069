/* Stand-in for the Sina Weibo Android SDK: the text of a post (not the real library). */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
