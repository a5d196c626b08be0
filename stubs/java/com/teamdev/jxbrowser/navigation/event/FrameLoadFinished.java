/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.navigation.event.FrameLoadFinished.
 */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public record FrameLoadFinished(Frame frame) {
}
