/*
 * SharedAction holding one public, mutable port string; the no-argument constructor leaves that
 * port null, and the other constructor stores the given value.
 */
package de.fenbetia.desktopclient.core.cable.effect.disconnect;

import de.fenbetia.rx.models.SharedAction;

public class CableDisconnectedAction extends SharedAction {

    public String port;

    public CableDisconnectedAction() {
        super();
    }

    public CableDisconnectedAction(String port) {
        this.port = port;
    }
}
