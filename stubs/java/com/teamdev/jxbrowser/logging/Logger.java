/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.logging.Logger: JxBrowser logs through the
 * java.util.logging logger "com.teamdev.jxbrowser", which this class creates, holds and sets the
 * level of.
 */
package com.teamdev.jxbrowser.logging;

public final class Logger {

    private static final java.util.logging.Logger JUL_LOGGER = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    private Logger() {
    }

    public static void level(Level level) {
        JUL_LOGGER.setLevel(level.julLevel);
    }
}
