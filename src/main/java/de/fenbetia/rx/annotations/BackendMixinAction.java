/*
 * Marks an action interface that the backend mixes into actions: a filter built from it accepts
 * every action that implements it.
 */
package de.fenbetia.rx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackendMixinAction {
}
