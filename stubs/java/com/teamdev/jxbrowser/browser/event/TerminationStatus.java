/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.event.TerminationStatus.
 */
package com.teamdev.jxbrowser.browser.event;

public enum TerminationStatus {
    NORMAL_TERMINATION,
    PROCESS_CRASHED
}
