/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.browser.Browser. No Chromium runs behind it: it
 * has one main Frame whose window keeps its properties across loads, and a Navigation that passes
 * each URL through the InterceptUrlRequestCallback registered for the URL's scheme. Callbacks set
 * with set(type, callback) are kept and returned by callback(type), so tests can invoke them.
 * Engine.newInstance refuses every licence, so only tests create a Browser, from EngineOptions.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.event.EventSource;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class Browser extends EventSource {

    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final Frame mainFrame = new Frame();
    private final Navigation navigation;

    public Browser(EngineOptions options) {
        this.navigation = new Navigation(options, mainFrame);
    }

    public <C> void set(Class<C> callbackType, C callback) {
        callbacks.put(callbackType, callback);
    }

    public <C> Optional<C> callback(Class<C> callbackType) {
        return Optional.ofNullable(callbackType.cast(callbacks.get(callbackType)));
    }

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return Optional.of(mainFrame);
    }

    public DevTools devTools() {
        return new DevTools();
    }

    public void resize(int width, int height) {
        // Nothing is rendered, so there is nothing to resize.
    }

    public static final class DevTools {
        public void show() {
        }
    }
}
