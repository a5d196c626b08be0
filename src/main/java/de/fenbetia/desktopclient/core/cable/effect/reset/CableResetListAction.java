/*
 * SharedAction with no payload; its class alone identifies the event.
 */
package de.fenbetia.desktopclient.core.cable.effect.reset;

import de.fenbetia.rx.models.SharedAction;

public class CableResetListAction extends SharedAction {

    public CableResetListAction() {
        super();
    }
}
