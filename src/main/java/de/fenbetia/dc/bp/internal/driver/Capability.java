/*
 * The operations of the ABPM drivers. A read operation names the device information property it
 * fills and writes the converted reply into it.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.driver.Operation;

import java.time.LocalDateTime;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each constant's name is its operation string; constants without arguments have neither a
 * property path nor an updater, both null.
 */
public enum Capability implements Operation {
    BEEP,
    SYNC,
    SYNC_SILENT,
    READ_SN("serialNumber", (info, value) -> info.setSerialNumber((String) value)),
    READ_FW("firmwareVersion", Capability::firmware),
    DELETE_MEASUREMENTS,
    READ_ACC_VOLTAGE("accumulatorVoltage", (info, value) -> info.setAccumulatorVoltage((Float) value)),
    /**
     * abpm casts at update time, so applying this updater to information that is not
     * AbpmDeviceInformation throws ClassCastException.
     */
    READ_MEMO_VOLTAGE("memoryVoltage", abpm((info, value) -> info.setMemoryVoltage((Float) value))),
    READ_TIME("time", (info, value) -> info.setTime((LocalDateTime) value)),
    READ_CALIBRATION_DATE("dateOfCalibration", abpm((info, value) -> info.setDateOfCalibration((LocalDateTime) value))),
    /**
     * Both protocol reads fill the "protocol" property: this one sets only the number, the next
     * replaces the whole protocol but carries the number over, so either order ends with both.
     */
    READ_CURRENT_PROTOCOL("protocol", abpm(Capability::protocolNumber)),
    READ_PROTOCOL_SETTINGS("protocol", abpm(Capability::protocol)),
    READ_REFERENCE_TOKEN("referenceToken", (info, value) -> info.setReferenceToken((String) value)),
    SWITCH_BAUD_RATE,
    READ_MEASUREMENT_COUNT("measurementCount", (info, value) -> info.setMeasurementCount((Integer) value)),
    READ_MEASUREMENTS,
    READ_MEASUREMENT,
    SET_TIME_AND_DATE,
    SET_PROTOCOL_NUMBER,
    PROGRAM_PROTOCOL_PART1,
    PROGRAM_PROTOCOL_PART2,
    WRITE_PATIENT_KEY,
    WRITE_HEADER,
    READ_HEADER,
    /**
     * The three license operations share one updater that stores the reply text as the license.
     */
    READ_LICENSE("license", abpm((info, value) -> info.setLicense((String) value))),
    WRITE_LICENSE("license", abpm((info, value) -> info.setLicense((String) value))),
    RESET_LICENSE("license", abpm((info, value) -> info.setLicense((String) value))),
    /**
     * No property path, but the updater fills the hash store with the key bytes from the hash
     * reply.
     */
    GENERATE_HASH(null, abpm((info, value) -> info.getHashStore().fill((byte[]) value))),
    READ_PWA_MEASUREMENT,
    READ_PWA_RAW_DATA;

    /**
     * Firmware text: firmware number, optionally followed by '-' and the main version.
     */
    private static final Pattern FIRMWARE = Pattern.compile("^(\\d+)(?:-(\\d+))?");

    /**
     * Null for operations that fill no single property, such as GENERATE_HASH and the constants
     * without arguments.
     */
    private final String deviceInformationPropertyPath;
    private final BiConsumer<AbstractDeviceInformation, Object> deviceInformationUpdater;

    Capability() {
        this(null, null);
    }

    Capability(String deviceInformationPropertyPath, BiConsumer<AbstractDeviceInformation, Object> deviceInformationUpdater) {
        this.deviceInformationPropertyPath = deviceInformationPropertyPath;
        this.deviceInformationUpdater = deviceInformationUpdater;
    }

    /**
     * Returns name(), so renaming a constant changes the operation string it reports.
     */
    @Override
    public String getOperation() {
        return name();
    }

    @Override
    public String getDeviceInformationPropertyPath() {
        return deviceInformationPropertyPath;
    }

    @Override
    public BiConsumer<AbstractDeviceInformation, Object> getDeviceInformationUpdater() {
        return deviceInformationUpdater;
    }

    /**
     * Adapts an ABPM-specific updater to the generic signature by casting the information object
     * on each call.
     */
    private static BiConsumer<AbstractDeviceInformation, Object> abpm(BiConsumer<AbpmDeviceInformation, Object> updater) {
        return (info, value) -> updater.accept((AbpmDeviceInformation) info, value);
    }

    /**
     * The trimmed text is always stored; the numbers are set only for ABPM information whose text
     * starts with digits. "1234-56 x" gives 1234 and 56, "1234" gives 1234 and 0, "V1.2" leaves
     * both unchanged; a digit run beyond int range throws NumberFormatException.
     */
    private static void firmware(AbstractDeviceInformation info, Object value) {
        String firmware = ((String) value).trim();
        info.setFirmwareVersion(firmware);
        Matcher matcher = FIRMWARE.matcher(firmware);
        if (info instanceof AbpmDeviceInformation abpm && matcher.find()) {
            abpm.setFirmwareNumber(Integer.parseInt(matcher.group(1)));
            abpm.setMainFirmwareVersionNumber(matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)));
        }
    }

    /**
     * Creates an empty Protocol when none exists, so the number is kept and later copied into a
     * protocol read from settings.
     */
    private static void protocolNumber(AbpmDeviceInformation info, Object value) {
        if (info.getProtocol() == null) {
            info.setProtocol(new Protocol());
        }
        info.getProtocol().setProtocolNumber((Integer) value);
    }

    /**
     * Takes the read protocol and keeps the protocol number read before.
     */
    private static void protocol(AbpmDeviceInformation info, Object value) {
        // The read object replaces the old protocol; without an old one, the number stays as the
        // new Protocol has it.
        Protocol protocol = (Protocol) value;
        if (info.getProtocol() != null) {
            protocol.setProtocolNumber(info.getProtocol().getProtocolNumber());
        }
        info.setProtocol(protocol);
    }
}
