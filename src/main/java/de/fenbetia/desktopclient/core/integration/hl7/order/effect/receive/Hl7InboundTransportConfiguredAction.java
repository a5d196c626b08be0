/*
 * A mutable shared action holding one Hl7Settings reference; Hl7OrderReceiveEffects emits it,
 * chained by followingOn to the ClientConfigurationApplied action that triggered the transport
 * setup.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive;

import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.rx.models.SharedAction;

/**
 * Raised once the HL7 inbound transport has been configured from the current
 * settings.
 *
 * <p>The action carries the settings the transport was started with.</p>
 */
public class Hl7InboundTransportConfiguredAction extends SharedAction {

    private Hl7Settings hl7Settings;

    /**
     * Leaves the settings null until setHl7Settings is called.
     */
    public Hl7InboundTransportConfiguredAction() {
    }

    public Hl7InboundTransportConfiguredAction(final Hl7Settings hl7Settings) {

        this.hl7Settings = hl7Settings;
    }

    public Hl7Settings getHl7Settings() {
        return hl7Settings;
    }

    public void setHl7Settings(final Hl7Settings hl7Settings) {
        this.hl7Settings = hl7Settings;
    }
}
