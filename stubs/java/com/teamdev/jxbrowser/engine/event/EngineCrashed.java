/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.event.EngineCrashed: the engine process
 * ended unexpectedly with the given exit code.
 */
package com.teamdev.jxbrowser.engine.event;

public record EngineCrashed(int exitCode) {
}
