/*
 * Action that carries the path of a credentials file found on disk; the no-argument constructor
 * leaves filePath null until it is assigned.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when the credentials file is detected on disk.
 */
public class HxhCredentialsFileDetectedAction extends SharedAction {
    public String filePath;

    public HxhCredentialsFileDetectedAction() {
    }

    public HxhCredentialsFileDetectedAction(String filePath) {
        this.filePath = filePath;
    }
}
