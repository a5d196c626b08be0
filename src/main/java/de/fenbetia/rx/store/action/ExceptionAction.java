/*
 * Wraps a Throwable as an Action, so a failure can travel through the same action flow.
 */
package de.fenbetia.rx.store.action;

import de.fenbetia.rx.models.Action;

/**
 * Wraps a Throwable, so that Exceptions can simply be reported as Actions.
 */
public class ExceptionAction extends Action {
    public Throwable t;

    public ExceptionAction(Throwable t) {
        this.t = t;
    }
}
