/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.logging.Level, each mapped to the
 * java.util.logging level it sets.
 */
package com.teamdev.jxbrowser.logging;

public enum Level {
    OFF(java.util.logging.Level.OFF),
    ERROR(java.util.logging.Level.SEVERE),
    WARNING(java.util.logging.Level.WARNING),
    INFO(java.util.logging.Level.INFO),
    DEBUG(java.util.logging.Level.FINE),
    TRACE(java.util.logging.Level.FINEST),
    ALL(java.util.logging.Level.ALL);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
