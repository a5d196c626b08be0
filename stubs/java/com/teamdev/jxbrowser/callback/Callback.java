/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.callback.Callback (JxBrowser is a commercial library that
 * is not on Maven Central): the marker type of all callbacks.
 */
package com.teamdev.jxbrowser.callback;

public interface Callback {
}
