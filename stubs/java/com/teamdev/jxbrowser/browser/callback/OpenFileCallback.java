/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.callback.OpenFileCallback: asked when the
 * page wants the user to pick one file.
 */
package com.teamdev.jxbrowser.browser.callback;

import java.nio.file.Path;
import java.util.List;

@FunctionalInterface
public interface OpenFileCallback {
    void on(Params params, Action tell);

    record Params(String suggestedDirectory, List<String> acceptableExtensions) {
    }

    interface Action {
        void open(Path file);

        void cancel();
    }
}
