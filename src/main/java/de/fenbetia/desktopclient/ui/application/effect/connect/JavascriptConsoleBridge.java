/*
 * Mirrors the page's console output into the application log. The constructor installs this object
 * as window.consoleBridge and wraps console.log, info and error, so each call first reaches invoke
 * tagged with its level and then runs the original. invoke joins the remaining arguments, turning
 * page objects into JSON through a recursive property walk, and logs the text at a matching level.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public class JavascriptConsoleBridge implements JsFunctionCallback {
	
	/**
	 * Exact serialized text of one routing error; an error message equal to it is logged at debug
	 * instead of error.
	 */
	private static final String DEV_ERROR_FROM_ROUTING = "{\"ABORT_ERR\":20.0,\"DATA_CLONE_ERR\":25.0,\"DOMSTRING_SIZE_ERR\":2.0,\"HIERARCHY_REQUEST_ERR\":3.0,\"INDEX_SIZE_ERR\":1.0,\"INUSE_ATTRIBUTE_ERR\":10.0,\"INVALID_ACCESS_ERR\":15.0,\"INVALID_CHARACTER_ERR\":5.0,\"INVALID_MODIFICATION_ERR\":13.0,\"INVALID_NODE_TYPE_ERR\":24.0,\"INVALID_STATE_ERR\":11.0,\"NAMESPACE_ERR\":14.0,\"NETWORK_ERR\":19.0,\"NOT_FOUND_ERR\":8.0,\"NOT_SUPPORTED_ERR\":9.0,\"NO_DATA_ALLOWED_ERR\":6.0,\"NO_MODIFICATION_ALLOWED_ERR\":7.0,\"QUOTA_EXCEEDED_ERR\":22.0,\"SECURITY_ERR\":18.0,\"SYNTAX_ERR\":12.0,\"TIMEOUT_ERR\":23.0,\"TYPE_MISMATCH_ERR\":17.0,\"URL_MISMATCH_ERR\":21.0,\"VALIDATION_ERR\":16.0,\"WRONG_DOCUMENT_ERR\":4.0,\"code\":11.0,\"message\":\"Transition was aborted because of invalid state\",\"name\":\"InvalidStateError\"}";
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private final ObjectMapper objectMapper = ObjectMapperProvider.get();
	
	public JavascriptConsoleBridge(Frame frame) {
		JsObject window = (JsObject) frame.executeJavaScript("window");
		
		// The wrappers are installed only if the property was set; otherwise the page console
		// stays untouched.
		boolean result = window.putProperty("consoleBridge", this);
		if (result) {
			frame.executeJavaScript("(()=>{" +
					"   const log = console.log;" +
					"  console.log = (...args) => { consoleBridge('log', ...args); log(...args) };" +
					"   const info = console.info;" +
					"  console.info = (...args) => { consoleBridge('info', ...args); info(...args) };" +
					"  const error = console.error;" +
					"  console.error = (...args) => { consoleBridge('error', ...args); error(...args) };" +
					"})()");
		} else {
			logger.error("Failed to set consoleBridge");
		}
	}
	
	@Override
	public Object invoke(Object... objects) {
		
		// Null arguments are dropped before counting, so a call needs a level plus at least one
		// non-null value; for example, console.log(null) arrives as ('log', null) and is ignored.
		List<Object> objectList = Arrays.stream(objects)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(ArrayList::new));
		
		if (objectList.size() < 2) return null;
		
		String type = objectList.removeFirst().toString();
		
		// Arguments are joined with a comma and a space, so ('info', 'a', 'b') logs "a, b".
		String message = String.join(", ", objectsToStringList(objectList));
		
		// Other levels log nothing, and an error whose text is just {} is dropped.
		switch (type) {
			case "log":
				if (logger.isDebugEnabled()) {
					logger.debug(message);
				}
				break;
			case "info":
				logger.info(message);
				break;
			case "error":
				if (DEV_ERROR_FROM_ROUTING.equals(message)) {
					logger.debug(message);
					break;
				}
				if (!"{}".equals(message)) {
					logger.error(message);
				}
				break;
		}
		return null;
	}
	
	private List<String> objectsToStringList(List<Object> objects) {
		return objects.stream().map(o -> {
					// A page object is serialized to JSON; if that fails, the error is logged and
					// the case falls out of the switch to plain toString, as all other values do.
					switch (o) {
						case JsObject jsObject -> {
							try {
								return objectMapper.writeValueAsString(convertJsObject(jsObject));
							} catch (JacksonException e) {
								logger.error("Failed to convert JsObject to JSON String", e);
							}
						}
						default -> {
						}
					}
					return o.toString();
				})
				.toList();
	}
	
	/**
	 * Walks each property name, recursing into nested page objects, and skips properties reported
	 * as empty.
	 */
	private Map<String, Object> convertJsObject(JsObject o) {
		return convertJsObject(o, new HashSet<>());
	}
	
	private Map<String, Object> convertJsObject(JsObject o, Set<JsObject> ancestors) {
		List<String> propertyNames = o.propertyNames();
		Map<String, Object> result = new HashMap<>();
		ancestors.add(o);
		
		for (String propertyName : propertyNames) {
			Optional<Object> property = o.property(propertyName);
			if (property.isEmpty()) continue;
			if (property.get() instanceof JsObject jsObject) {
				if (ancestors.contains(jsObject)) continue;
				result.put(propertyName, convertJsObject(jsObject, ancestors));
			} else {
				result.put(propertyName, property.get());
			}
		}
		
		ancestors.remove(o);
		return result;
	}
}
