/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.RenderingMode.
 */
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED
}
