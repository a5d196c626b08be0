/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.frame.Frame. No JavaScript engine runs: the script
 * "window" returns the frame's window object, whose properties persist, and a script of the form
 * "(()=>window.name)()" returns that window property, throwing while it is not set (a test sets
 * window.jsConnector to play the page). Any other script does nothing and returns null.
 */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.js.JsObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Frame {

    private static final Pattern WINDOW_PROPERTY = Pattern.compile("\\(\\(\\)\\s*=>\\s*window\\.(\\w+)\\)\\(\\)");

    private final JsObject window = new JsObject();

    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        if ("window".equals(javaScript.trim())) {
            return (T) window;
        }
        Matcher matcher = WINDOW_PROPERTY.matcher(javaScript.trim());
        if (matcher.matches()) {
            return (T) window.property(matcher.group(1))
                    .orElseThrow(() -> new IllegalStateException("window." + matcher.group(1) + " is undefined"));
        }
        return null;
    }
}
