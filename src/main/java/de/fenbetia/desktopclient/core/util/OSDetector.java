/*
 * Tells which operating system the application runs on, read from os.name on each call. Every
 * system other than Windows and macOS, Linux included, is OTHER.
 */
package de.fenbetia.desktopclient.core.util;

import jakarta.inject.Singleton;

import java.util.Locale;

@Singleton
public class OSDetector {

    public enum OS {
        WINDOWS,
        MACOS,
        OTHER
    }

    public OS get() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.startsWith("windows")) {
            return OS.WINDOWS;
        }
        return osName.startsWith("mac") ? OS.MACOS : OS.OTHER;
    }
}
