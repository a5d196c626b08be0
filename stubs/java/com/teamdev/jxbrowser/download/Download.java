/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.download.Download.
 */
package com.teamdev.jxbrowser.download;

public record Download(DownloadTarget target) {
}
