/*
 * Success action that carries the credentials object read from file; with the no-argument
 * constructor, the public credentials field stays null until it is set.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load;

import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when credentials were successfully loaded from file.
 */
public class HxhCredentialsLoadSuccessAction extends SharedAction {
    public HxhCredentials credentials;

    public HxhCredentialsLoadSuccessAction() {
    }

    public HxhCredentialsLoadSuccessAction(HxhCredentials credentials) {
        this.credentials = credentials;
    }
}
