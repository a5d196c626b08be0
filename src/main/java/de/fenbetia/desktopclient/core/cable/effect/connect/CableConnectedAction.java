/*
 * SharedAction carrying a single public, mutable port string that is null when the no-argument
 * constructor is used.
 */
package de.fenbetia.desktopclient.core.cable.effect.connect;

import de.fenbetia.rx.models.SharedAction;

public class CableConnectedAction extends SharedAction {

    public String port;

    public CableConnectedAction() {
        super();
    }

    public CableConnectedAction(String port) {
        this.port = port;
    }
}
