/*
 * Action type that adds no fields or behaviour to AbstractCableAction; both constructors only
 * forward the optional port definition and system path.
 */
package de.fenbetia.desktopclient.core.cable.effect.approve;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

/**
 * The class itself is the distinguishing signal, so handlers tell it apart from its siblings by
 * type alone.
 */
public class CableApproveAction extends AbstractCableAction {

    public CableApproveAction() {
        super();
    }

    public CableApproveAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
