/*
 * Action type with no members of its own; its constructors hand the cable port definition and
 * system path to AbstractCableAction, or leave both to the superclass defaults.
 */
package de.fenbetia.desktopclient.core.cable.effect.connect;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableMultipleConnectedAction extends AbstractCableAction {

    public CableMultipleConnectedAction() {
        super();
    }

    public CableMultipleConnectedAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
