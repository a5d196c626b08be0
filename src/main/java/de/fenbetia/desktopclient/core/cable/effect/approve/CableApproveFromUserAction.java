/*
 * Action type with no members of its own; its constructors pass the cable port definition and
 * system path straight to AbstractCableAction, or pass nothing at all.
 */
package de.fenbetia.desktopclient.core.cable.effect.approve;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableApproveFromUserAction extends AbstractCableAction {

    public CableApproveFromUserAction() {
        super();
    }

    public CableApproveFromUserAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
