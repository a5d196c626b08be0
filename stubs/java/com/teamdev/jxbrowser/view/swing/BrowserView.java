/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.view.swing.BrowserView: the Swing component that
 * shows a browser. Nothing is rendered, so it is an empty component.
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import javax.swing.JComponent;

public final class BrowserView extends JComponent {

    private BrowserView() {
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView();
    }
}
