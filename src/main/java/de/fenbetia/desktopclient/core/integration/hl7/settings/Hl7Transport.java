/*
 * Lists the available transports, each flagged with whether it sends over a network. FILE_DROP,
 * the only one, is not a network transport, so every document mode is compatible with it.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

public enum Hl7Transport {

    FILE_DROP(false);


    private final boolean network;

    Hl7Transport(boolean network) {
        this.network = network;
    }

    /**
     * Whether this transport sends over a network. The decisive input of
     * {@link Hl7TransportPolicy}: a reference document needs a filesystem shared with the
     * receiver, and network transports have none.
     */
    public boolean isNetwork() {
        return network;
    }

}
