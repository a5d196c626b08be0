/*
 * Action type with no fields or logic of its own; both constructors delegate to
 * AbstractCableAction, optionally passing the cable port definition and system path.
 */
package de.fenbetia.desktopclient.core.cable.effect.reject;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.desktopclient.core.cable.effect.AbstractCableAction;

public class CableRejectPermanentlyAction extends AbstractCableAction {

    public CableRejectPermanentlyAction() {
        super();
    }

    public CableRejectPermanentlyAction(CablePortDefinition cablePortDefinition, String systemPath) {
        super(cablePortDefinition, systemPath);
    }
}
