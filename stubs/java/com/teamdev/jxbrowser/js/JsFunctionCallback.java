/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.js.JsFunctionCallback: a Java function the page
 * can call.
 */
package com.teamdev.jxbrowser.js;

@FunctionalInterface
public interface JsFunctionCallback {
    Object invoke(Object... args);
}
