/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.js.JsAccessible: marks a method the page may call.
 */
package com.teamdev.jxbrowser.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsAccessible {
}
