/*
 * Failure action for a token file selection, holding a plain error text that stays null when the
 * empty constructor is used.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when token file selection fails.
 */
public class HxhTokenSelectFailureAction extends SharedAction {
    public String error;

    public HxhTokenSelectFailureAction() {
    }

    public HxhTokenSelectFailureAction(String error) {
        this.error = error;
    }
}
