/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.StartDownloadCallback: decides
 * where a download the page starts is saved.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

@FunctionalInterface
public interface StartDownloadCallback {
    void on(Params params, Action tell);

    record Params(Download download) {
    }

    interface Action {
        void download(Path target);
    }
}
