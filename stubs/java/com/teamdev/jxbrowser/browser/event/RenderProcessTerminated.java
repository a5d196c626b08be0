/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.event.RenderProcessTerminated.
 */
package com.teamdev.jxbrowser.browser.event;

public record RenderProcessTerminated(TerminationStatus status) {
}
