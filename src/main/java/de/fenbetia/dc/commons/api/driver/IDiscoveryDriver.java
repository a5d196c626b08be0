/*
 * The operations needed to find and identify a device on a connection.
 */
package de.fenbetia.dc.commons.api.driver;

public interface IDiscoveryDriver<C> {

    void sync(C connection);

    /**
     * @return true if the device answered; failures are thrown as CommunicationException
     */
    boolean syncSilent(C connection);

    void beep(C connection);

    /**
     * Reads serial number and firmware into the connection's device information.
     */
    void readCommonInfo(C connection);
}
