/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.js.JsObject: a JavaScript object as a map of
 * properties. call invokes the property of that name when it is a JsFunctionCallback, and throws
 * otherwise, like calling a missing function in the page.
 */
package com.teamdev.jxbrowser.js;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class JsObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public synchronized boolean putProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    public synchronized List<String> propertyNames() {
        return List.copyOf(properties.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> T call(String methodName, Object... args) {
        if (property(methodName).orElse(null) instanceof JsFunctionCallback function) {
            return (T) function.invoke(args);
        }
        throw new IllegalStateException(methodName + " is not a function");
    }
}
