/*
 * Source-only type annotation holding one string value; it may repeat on a type, and the compiler
 * then gathers the copies into the nested List container.
 */
package de.fenbetia.flow.processors.annotations.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
@Repeatable(WorkflowField.List.class)
public @interface WorkflowField {
    String value();

    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.TYPE)
    @interface List {
        WorkflowField[] value();
    }
}
