/*
 * What is read from an ABPM device: besides the common values its firmware number and main
 * version, memory battery voltage, license flags, calibration date, the programmed protocol, the
 * 68 header bytes and, for devices with encrypted commands, the hashes handed out by the device.
 */
package de.fenbetia.dc.bp.domain;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AbpmDeviceInformation extends AbstractDeviceInformation<AbpmDeviceProfile> {

    private int firmwareNumber;
    private int mainFirmwareVersionNumber;
    private Float memoryVoltage;
    /**
     * 17 characters; a character 0x01 at position 0, 1 or 3 marks license A, B or C.
     */
    private String license;
    private LocalDateTime dateOfCalibration;
    private Protocol protocol;
    private Byte[] additionalData;
    private final HashStore hashStore = new HashStore();
}
