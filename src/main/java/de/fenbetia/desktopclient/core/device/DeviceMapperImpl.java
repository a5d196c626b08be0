/*
 * Implements DeviceMapper for the two connection types by filling a fresh Device builder. Type and
 * information conversion go to the nested mappers, which are obtained once per instance. Private
 * helpers walk the chain from information to profile to device type and return null at the first
 * missing link, so a partly filled connection never throws. The ABPM path also copies the serial
 * number, while the ECG path leaves it unset.
 */
package de.fenbetia.desktopclient.core.device;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.ecg.gtm.ECGDeviceConnection;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceProfile;
import de.fenbetia.desktopclient.core.device.information.abpm.AbpmDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformationMapper;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;

import org.mapstruct.factory.Mappers;

public class DeviceMapperImpl implements DeviceMapper {

    /**
     * Looked up once per instance and reused for every conversion.
     */
    private final DeviceTypeMapper deviceTypeMapper = Mappers.getMapper( DeviceTypeMapper.class );
    private final AbpmDeviceInformationMapper abpmDeviceInformationMapper = Mappers.getMapper( AbpmDeviceInformationMapper.class );
    private final ECGDeviceInformationMapper eCGDeviceInformationMapper = Mappers.getMapper( ECGDeviceInformationMapper.class );

    @Override
    public Device fromDC(IEMMobDeviceConnection deviceConnection, DeviceClass deviceClass) {
        // A null connection yields a null Device instead of an exception; the same holds in the
        // ECG overload.
        if ( deviceConnection == null ) {
            return null;
        }

        Device.DeviceBuilder<?, ?> device = Device.builder();

        device.connectionUuid( deviceConnection.getUuid() );
        // The helper returns null when the information or its profile is missing, so the type
        // mapper may receive null as input.
        device.deviceType( deviceTypeMapper.fromDC( deviceConnectionDeviceInformationProfileDeviceType( deviceConnection ), deviceClass ) );
        // The whole information object goes to the nested mapper even when it is null; how null is
        // handled depends on that mapper.
        device.deviceInformation( abpmDeviceInformationMapper.fromDC( deviceConnection.getDeviceInformation(), deviceClass ) );
        // Comes from the information's serial number, or null when there is no information; this
        // realises the "." mapping.
        device.serialNumber( deviceConnectionDeviceInformationSerialNumber( deviceConnection ) );

        return device.build();
    }

    @Override
    public Device fromDC(ECGDeviceConnection deviceConnection, DeviceClass deviceClass) {
        if ( deviceConnection == null ) {
            return null;
        }

        Device.DeviceBuilder<?, ?> device = Device.builder();

        // Only the UUID, type and information are set; the serial number stays null for ECG
        // connections.
        device.connectionUuid( deviceConnection.getUuid() );
        device.deviceType( deviceTypeMapper.fromDC( deviceConnectionDeviceInformationProfileDeviceType1( deviceConnection ), deviceClass ) );
        device.deviceInformation( eCGDeviceInformationMapper.fromDC( deviceConnection.getDeviceInformation(), deviceClass ) );

        return device.build();
    }

    /**
     * Returns null when the information is null and also when the profile is null, and only
     * otherwise reads the profile's device type.
     */
    private DeviceType deviceConnectionDeviceInformationProfileDeviceType(IEMMobDeviceConnection iEMMobDeviceConnection) {
        AbpmDeviceInformation deviceInformation = iEMMobDeviceConnection.getDeviceInformation();
        if ( deviceInformation == null ) {
            return null;
        }
        AbpmDeviceProfile profile = deviceInformation.getProfile();
        if ( profile == null ) {
            return null;
        }
        return profile.getDeviceType();
    }

    /**
     * Returns null without information, so a bare ABPM connection still builds a Device.
     */
    private String deviceConnectionDeviceInformationSerialNumber(IEMMobDeviceConnection iEMMobDeviceConnection) {
        AbpmDeviceInformation deviceInformation = iEMMobDeviceConnection.getDeviceInformation();
        if ( deviceInformation == null ) {
            return null;
        }
        return deviceInformation.getSerialNumber();
    }

    /**
     * The trailing 1 separates this ECG helper from the ABPM one with the same walk; it likewise
     * returns null at the first missing link.
     */
    private DeviceType deviceConnectionDeviceInformationProfileDeviceType1(ECGDeviceConnection eCGDeviceConnection) {
        ECGDeviceInformation deviceInformation = eCGDeviceConnection.getDeviceInformation();
        if ( deviceInformation == null ) {
            return null;
        }
        ECGDeviceProfile profile = deviceInformation.getProfile();
        if ( profile == null ) {
            return null;
        }
        return profile.getDeviceType();
    }
}
