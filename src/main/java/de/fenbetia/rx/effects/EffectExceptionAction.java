/*
 * Reports an exception thrown inside an effect.
 */
package de.fenbetia.rx.effects;

import de.fenbetia.rx.store.action.ExceptionAction;

public class EffectExceptionAction extends ExceptionAction {

    public EffectExceptionAction(Throwable t) {
        super(t);
    }
}
