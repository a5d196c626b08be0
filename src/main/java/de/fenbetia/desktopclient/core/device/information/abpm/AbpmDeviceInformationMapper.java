/*
 * Declares the MapStruct mapping between device-side information objects and the desktop client's
 * DeviceInformation, AbpmDeviceInformation and Device types, in both directions for the ABPM case.
 * The abstract methods carry mapping rules that the implementing class follows field by field. The
 * static and default methods supply the conversions those rules name: licence string to License,
 * accumulator voltage to a low-voltage flag, and Protocol to a JSON string. DeviceClass travels as
 * a context argument, so it reaches the device type conversion without being mapped itself.
 */
package de.fenbetia.desktopclient.core.device.information.abpm;

import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.job.AbpmExamSettingsMapper;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

import tools.jackson.databind.ObjectMapper;

/**
 * DeviceTypeMapper supplies the device type conversion used when building a Device.
 */
@Mapper(uses = { DeviceTypeMapper.class, AbpmExamSettingsMapper.class })
public interface AbpmDeviceInformationMapper {

    // Threshold in the same unit as accumulatorVoltage; only values strictly below it count as
    // low.
    float ABPM_MIN_VOLTAGE = 2.6f;

    // The resulting Device carries only the serial number, not a type or information
    // back-reference.
    @Mapping(
            target = "device",
            expression = "java(Device.builder().serialNumber(deviceInformation.getSerialNumber()).build())"
    )
    DeviceInformation fromDC(AbstractDeviceInformation deviceInformation, @Context DeviceClass deviceClass);

    // A missing measurement count becomes 0, and the licence, voltage and protocol go through the
    // named helpers below.
    @Mappings({
            // The device type is not filled in here; deviceFromDC sets it from the profile
            // instead.
            @Mapping(target = "device.deviceType", ignore = true),
            @Mapping(
                    target = "device",
                    expression = "java(Device.builder().serialNumber(deviceInformation.getSerialNumber()).build())"
            ),
            @Mapping(source = "profile.pwaEncrypted", target = "pwaEncrypted"),
            @Mapping(source = "license", target = "license", qualifiedByName = "licenseMapper"),
            @Mapping(source = "accumulatorVoltage", target = "accumulatorVoltageLow", qualifiedByName = "accumulatorVoltageMapper"),
            @Mapping(target = "measurementCount", defaultValue = "0"),
            @Mapping(source = "protocol", target = "nativeDeviceProtocol", qualifiedByName = "protocolToJsonString")
    })
    AbpmDeviceInformation fromDC(de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation, @Context DeviceClass deviceClass);

    @Mappings({
            // The source "." hands the whole source object to fromDC, so the Device carries its
            // own ABPM information.
            @Mapping(source = ".", target = "deviceInformation"),
            @Mapping(source = "profile.deviceType", target = "deviceType")
    })
    Device deviceFromDC(de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation, @Context DeviceClass deviceClass);

    // License goes back through toDC(License) as a string; the rules above are not reversed.
    de.fenbetia.dc.bp.domain.AbpmDeviceInformation toDC(AbpmDeviceInformation deviceInformation);

    @Named("protocolToJsonString")
    static String protocolToJsonString(Protocol protocol) {
        ObjectMapper mapper = ObjectMapperProvider.get();
        // A null protocol is handed to Jackson as is, and serialization failures surface as
        // Jackson's unchecked exceptions.
        return mapper.writeValueAsString(protocol);
    }

    default String toDC(License value) {
        // Uses the enum name, so LICENSE_A becomes "LICENSE_A"; null stays null.
        return value != null ? value.toString() : null;
    }

    static AbpmExamSettings toExamSettings(de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation) {
        // Looks up the AbpmExamSettingsMapper instance anew on every call.
        return Mappers.getMapper(AbpmExamSettingsMapper.class).fromDC(deviceInformation);
    }

    @Named("licenseMapper")
    static License fromDC(String license) {
        // each licence is flagged by 0x01 at its own position, checked in this order
        if (license == null) {
            // A missing string gives UNKNOWN, kept apart from NO_LICENSE, which means a string was
            // present but no checked position held 0x01.
            return License.UNKNOWN;
        } else if (license.charAt(0) == 0x01) {
            // Earlier positions win: a string flagged at both index 0 and index 1 yields
            // LICENSE_A. Each index read must exist in the string, or charAt throws
            // StringIndexOutOfBoundsException.
            return License.LICENSE_A;
        } else if (license.charAt(1) == 0x01) {
            return License.LICENSE_B;
        } else if (license.charAt(3) == 0x01) {
            return License.LICENSE_C;
        } else {
            return License.NO_LICENSE;
        }
    }

    @Named("accumulatorVoltageMapper")
    static boolean accumulatorVoltageMapper(Float accumulatorVoltage) {
        if (accumulatorVoltage == null) {
            // No reading is treated as not low.
            return false;
        }
        // Strict comparison: 2.5 gives true, while 2.6 itself gives false.
        return accumulatorVoltage < ABPM_MIN_VOLTAGE;
    }
}
