/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.UploadData: the body bytes a request sends.
 */
package com.teamdev.jxbrowser.net;

public record UploadData(byte[] bytes) {
}
