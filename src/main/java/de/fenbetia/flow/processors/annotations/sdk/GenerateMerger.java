/*
 * Runtime-retained marker for types, whose optional builderMethod string is empty when not given.
 */
package de.fenbetia.flow.processors.annotations.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenerateMerger {
    @SuppressWarnings("unused")
    String builderMethod() default "";
}
