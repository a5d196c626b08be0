/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.UrlRequest: the URL and HTTP method of a request.
 */
package com.teamdev.jxbrowser.net;

public record UrlRequest(String url, String method) {
}
