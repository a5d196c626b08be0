/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.download.DownloadTarget.
 */
package com.teamdev.jxbrowser.download;

public record DownloadTarget(String suggestedFileName) {
}
