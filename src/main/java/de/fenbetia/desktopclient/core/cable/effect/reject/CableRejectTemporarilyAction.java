/*
 * Action type adding nothing to AbstractCableAction; its constructors pass the port definition and
 * system path through unchanged, so only the class distinguishes it.
 */
package de.fenbetia.desktopclient.core.cable.effect.reject;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableRejectTemporarilyAction extends AbstractCableAction {

    public CableRejectTemporarilyAction() {
        super();
    }

    public CableRejectTemporarilyAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
