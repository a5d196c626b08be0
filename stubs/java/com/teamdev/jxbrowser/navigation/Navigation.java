/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.Navigation. loadUrl sends a GET for the
 * URL to the InterceptUrlRequestCallback registered for its scheme and, once that callback has
 * completed a response, fires FrameLoadFinished for the main frame on the calling thread. There is
 * no network: a URL without a callback, or one the callback lets proceed, loads nothing.
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.event.EventSource;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.net.URI;

public final class Navigation extends EventSource {

    private final EngineOptions options;
    private final Frame mainFrame;

    public Navigation(EngineOptions options, Frame mainFrame) {
        this.options = options;
        this.mainFrame = mainFrame;
    }

    public void loadUrl(String url) {
        InterceptUrlRequestCallback callback = options.schemes().get(Scheme.of(URI.create(url).getScheme()));
        if (callback == null) {
            return;
        }
        UrlRequestJob job = callback.on(new InterceptUrlRequestCallback.Params(new UrlRequest(url, "GET"), null)).job();
        if (job != null && job.isCompleted()) {
            fire(new FrameLoadFinished(mainFrame));
        }
    }
}
