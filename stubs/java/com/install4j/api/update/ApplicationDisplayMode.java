/*
 * Stand-in for the install4j runtime API's com.install4j.api.update.ApplicationDisplayMode.
 */
package com.install4j.api.update;

public enum ApplicationDisplayMode {
    GUI
}
