/*
 * Base for cable actions, carrying the port definition that matched a connection and the system
 * path of that connection; the effects decide outcomes and look up pending approvals by that path.
 */
package de.fenbetia.desktopclient.core.cable.effect;

import de.fenbetia.desktopclient.core.cable.CablePortDefinition;
import de.fenbetia.rx.models.SharedAction;

public abstract class AbstractCableAction extends SharedAction {

    private CablePortDefinition cablePortDefinition;

    private String systemPath;

    /**
     * Leaves both fields null until the setters are called.
     */
    public AbstractCableAction() {
    }

    public AbstractCableAction(CablePortDefinition cablePortDefinition, String systemPath) {
        this.cablePortDefinition = cablePortDefinition;
        this.systemPath = systemPath;
    }

    public CablePortDefinition getCablePortDefinition() {
        return this.cablePortDefinition;
    }

    public void setCablePortDefinition(final CablePortDefinition cablePortDefinition) {
        this.cablePortDefinition = cablePortDefinition;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(final String systemPath) {
        this.systemPath = systemPath;
    }
}
