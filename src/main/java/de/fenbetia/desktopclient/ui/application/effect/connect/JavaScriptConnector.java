/*
 * Calls a named page-side function with arguments and returns its result.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

public interface JavaScriptConnector {
	<T> T call(String functionName, Object... args);
}
