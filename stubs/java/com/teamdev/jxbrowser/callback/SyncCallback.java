/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.callback.SyncCallback: a callback that answers its
 * parameters with a response at once.
 */
package com.teamdev.jxbrowser.callback;

public interface SyncCallback<P, R> extends Callback {
    R on(P params);
}
