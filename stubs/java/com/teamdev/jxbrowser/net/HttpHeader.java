/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.HttpHeader.
 */
package com.teamdev.jxbrowser.net;

public record HttpHeader(String name, String value) {
    public static HttpHeader of(String name, String value) {
        return new HttpHeader(name, value);
    }
}
