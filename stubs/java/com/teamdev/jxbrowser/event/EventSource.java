/*
 * Part of the JxBrowser stand-in (no JxBrowser counterpart of this name): keeps the observers that
 * Engine, Browser and Navigation register with on(type, observer). fire delivers an event to the
 * observers of its exact class; the stand-in fires its own events through it, and tests may fire
 * others, such as EngineCrashed or RenderProcessTerminated.
 */
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventSource {
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

    public <E> void on(Class<E> eventType, Observer<E> observer) {
        observers.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(observer);
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(E event) {
        observers.getOrDefault(event.getClass(), List.of()).forEach(observer -> ((Observer<E>) observer).on(event));
    }
}
