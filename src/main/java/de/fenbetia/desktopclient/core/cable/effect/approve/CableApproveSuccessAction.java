/*
 * Action type that adds nothing to AbstractCableAction; it only forwards the port definition and
 * system path, so its class name alone separates it from the others.
 */
package de.fenbetia.desktopclient.core.cable.effect.approve;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableApproveSuccessAction extends AbstractCableAction {

    public CableApproveSuccessAction() {
        super();
    }

    public CableApproveSuccessAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
