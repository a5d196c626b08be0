/*
 * Runtime-retained type annotation naming a sub-state base type and a lens type as fully qualified
 * class-name strings, plus an optional builderMethod.
 */
package de.fenbetia.flow.processors.annotations.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RootState {
    String subStateBaseType() default "de.fenbetia.rx.state.State";

    String lensType() default "de.fenbetia.rx.state.Lens";

    @SuppressWarnings("unused")
    String builderMethod() default "";
}
