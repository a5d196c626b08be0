/*
 * Describes one supported kind of device: an identifier, the device type, the inclusive firmware
 * number range it covers, the return code policy name and the driver that talks to it.
 */
package de.fenbetia.dc.commons.api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceProfile<D> {

    private String identifier;
    private DeviceType deviceType;
    private D deviceDriver;
    private int firmwareNumberFrom;
    private int firmwareNumberTo;
    /**
     * Name of the rule set used to read measurement return codes; null for the default set.
     */
    private String returnCodePolicy;
}
