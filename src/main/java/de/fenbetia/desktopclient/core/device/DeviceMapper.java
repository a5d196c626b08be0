/*
 * Converts connection objects and device information from the device libraries into Device values,
 * while the listed mappers convert the type and information parts. The two abstract overloads
 * build a new Device from a whole connection, with the device class handed through as context to
 * the nested mappers. The two default overloads instead merge freshly read information into an
 * existing Device, keeping its connection UUID. The ABPM and ECG paths differ in where the serial
 * number comes from.
 */
package de.fenbetia.desktopclient.core.device;

import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.ecg.gtm.ECGDeviceConnection;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformation;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * Device types and both kinds of information are converted through these mappers, so the generated
 * code fetches them instead of mapping field by field.
 */
@Mapper(uses = {DeviceTypeMapper.class, AbpmDeviceInformationMapper.class, ECGDeviceInformationMapper.class})
public interface DeviceMapper {

    @Mappings({
            // Source uuid becomes the Device id; every other field comes from the nested device
            // information.
            @Mapping(target = "connectionUuid", source = "uuid"),
            @Mapping(target = ".", source = "deviceInformation"),
            @Mapping(target = "deviceType", source = "deviceInformation.profile.deviceType"),
            @Mapping(target = "deviceInformation", source = "deviceInformation", resultType = AbpmDeviceInformation.class)
    })
    Device fromDC(IEMMobDeviceConnection deviceConnection, @Context DeviceClass deviceClass);

    @Mappings({
            // Has no "." mapping, so a Device built from an ECG connection has a null serial
            // number until a later merge sets one.
            @Mapping(target = "connectionUuid", source = "uuid"),
            @Mapping(target = "deviceType", source = "deviceInformation.profile.deviceType"),
            @Mapping(target = "deviceInformation", source = "deviceInformation", resultType = ECGDeviceInformation.class)
    })
    Device fromDC(ECGDeviceConnection deviceConnection, @Context DeviceClass deviceClass);

    // Starts from a copy of the given device, so its connection UUID is kept. It then sets serial
    // number and information from the freshly read data. The device type is replaced only when a
    // profile is present; otherwise the existing type stays.
    default Device fromDC(de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation, Device device,
            @Context DeviceClass deviceClass) {
        // The mapper is looked up on every call instead of being kept in a field.
        var infoMapper = Mappers.getMapper(AbpmDeviceInformationMapper.class);

        var builder = device.toBuilder()
                .serialNumber(deviceInformation.getSerialNumber())
                .deviceInformation(infoMapper.fromDC(deviceInformation, deviceClass));

        if (deviceInformation.getProfile() != null) {
            var deviceTypeMapper = Mappers.getMapper(DeviceTypeMapper.class);
            builder.deviceType(deviceTypeMapper.fromDC(deviceInformation.getProfile().getDeviceType(), deviceClass));
        }

        return builder.build();
    }

    // Same merge as the ABPM overload, and unlike the ECG connection mapping it also sets the
    // serial number.
    default Device fromDC(de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation, Device device,
            @Context DeviceClass deviceClass) {
        var infoMapper = Mappers.getMapper(ECGDeviceInformationMapper.class);

        var builder = device.toBuilder()
                .serialNumber(deviceInformation.getSerialNumber())
                .deviceInformation(infoMapper.fromDC(deviceInformation, deviceClass));

        if (deviceInformation.getProfile() != null) {
            var deviceTypeMapper = Mappers.getMapper(DeviceTypeMapper.class);
            builder.deviceType(deviceTypeMapper.fromDC(deviceInformation.getProfile().getDeviceType(), deviceClass));
        }

        return builder.build();
    }
}
