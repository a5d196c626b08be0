/*
 * Failure action that holds a plain error message for a credentials load; the no-argument
 * constructor leaves the message null.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when loading credentials from file fails.
 */
public class HxhCredentialsLoadFailureAction extends SharedAction {
    public String errorMessage;

    public HxhCredentialsLoadFailureAction() {
    }

    public HxhCredentialsLoadFailureAction(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
