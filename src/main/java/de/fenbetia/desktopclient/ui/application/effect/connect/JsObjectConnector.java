/*
 * Adapts a page object to JavaScriptConnector by forwarding each name and its arguments unchanged
 * to the object's call.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

import com.teamdev.jxbrowser.js.JsObject;

public class JsObjectConnector implements JavaScriptConnector {
	private final JsObject jsObject;

	public JsObjectConnector(JsObject jsObject) {
		this.jsObject = jsObject;
	}

	@Override
	public <T> T call(String functionName, Object... args) {
		return jsObject.call(functionName, args);
	}
}
