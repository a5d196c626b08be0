/*
 * Values read from a device that every device family shares: serial number, firmware, reference
 * token (the patient key of the prepared job), clock, accumulator voltage and the number of stored
 * measurements, plus the profile chosen for the device. A plain mutable bean; drivers and response
 * updaters fill it field by field.
 */
package de.fenbetia.dc.commons.api;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractDeviceInformation<P extends DeviceProfile> {

    private String serialNumber;
    private String firmwareVersion;
    private String referenceToken;
    private Float accumulatorVoltage;
    /**
     * Null until the device reported its count.
     */
    private Integer measurementCount;
    private LocalDateTime time;
    private P profile;
}
