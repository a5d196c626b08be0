/*
 * Action type that adds nothing to AbstractCableAction; its constructors only forward the port
 * definition and system path, so handlers recognise it by class.
 */
package de.fenbetia.desktopclient.core.cable.effect.reject;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableRejectAction extends AbstractCableAction {

    public CableRejectAction() {
        super();
    }

    public CableRejectAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
