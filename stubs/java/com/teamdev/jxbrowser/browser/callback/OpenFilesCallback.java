/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.OpenFilesCallback: asked when the
 * page wants the user to pick several files.
 */
package com.teamdev.jxbrowser.browser.callback;

import java.nio.file.Path;
import java.util.List;

@FunctionalInterface
public interface OpenFilesCallback {
    void on(Params params, Action tell);

    record Params(List<String> acceptableExtensions) {
    }

    interface Action {
        void open(Path... files);

        void cancel();
    }
}
