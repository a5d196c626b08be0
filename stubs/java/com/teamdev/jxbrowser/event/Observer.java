/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.event.Observer: receives the events of one type.
 */
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
