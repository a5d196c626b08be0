/*
 * Implements AbpmDeviceInformationMapper by copying fields through builders, with one null check
 * per entry point. The ABPM fromDC and deviceFromDC work together: deviceFromDC builds a Device
 * whose deviceInformation is the result of fromDC and whose type comes from the profile through
 * DeviceTypeMapper. fromDC in turn calls the interface's static helpers for the licence, the
 * voltage flag and the protocol JSON. Private helpers read the nested profile, so a missing
 * profile yields a default instead of a NullPointerException. toDC copies scalar fields back onto
 * a fresh device-side object.
 */
package de.fenbetia.desktopclient.core.device.information.abpm;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;

import org.mapstruct.factory.Mappers;

public class AbpmDeviceInformationMapperImpl implements AbpmDeviceInformationMapper {

    /**
     * Obtained once per mapper instance and reused for every deviceFromDC call.
     */
    private final DeviceTypeMapper deviceTypeMapper = Mappers.getMapper( DeviceTypeMapper.class );

    @Override
    public DeviceInformation fromDC( AbstractDeviceInformation deviceInformation, DeviceClass deviceClass ) {
        // Null in gives null out; the same holds for every public method here.
        if ( deviceInformation == null ) {
            return null;
        }

        DeviceInformation.DeviceInformationBuilder<?, ?> deviceInformation1 = DeviceInformation.builder();

        deviceInformation1.firmwareVersion( deviceInformation.getFirmwareVersion() );
        deviceInformation1.accumulatorVoltage( deviceInformation.getAccumulatorVoltage() );
        deviceInformation1.measurementCount( deviceInformation.getMeasurementCount() );
        deviceInformation1.referenceToken( deviceInformation.getReferenceToken() );
        deviceInformation1.time( deviceInformation.getTime() );
        // The Device carries only the serial number; its type and back-reference stay unset.
        deviceInformation1.device( Device.builder().serialNumber( deviceInformation.getSerialNumber() ).build() );

        return deviceInformation1.build();
    }

    @Override
    public AbpmDeviceInformation fromDC( de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation, DeviceClass deviceClass ) {
        if ( deviceInformation == null ) {
            return null;
        }

        AbpmDeviceInformation.AbpmDeviceInformationBuilder<?, ?> abpmDeviceInformation = AbpmDeviceInformation.builder();

        // False when the profile is absent; see the helper below.
        abpmDeviceInformation.pwaEncrypted( deviceInformationProfilePwaEncrypted( deviceInformation ) );
        abpmDeviceInformation.license( AbpmDeviceInformationMapper.fromDC( deviceInformation.getLicense() ) );
        abpmDeviceInformation.accumulatorVoltageLow(
                AbpmDeviceInformationMapper.accumulatorVoltageMapper( deviceInformation.getAccumulatorVoltage() )
        );
        // A null count is stored as 0, so the built object never holds null here.
        if ( deviceInformation.getMeasurementCount() != null ) {
            abpmDeviceInformation.measurementCount( deviceInformation.getMeasurementCount() );
        } else {
            abpmDeviceInformation.measurementCount( 0 );
        }
        // The protocol is stored as its JSON text, not as an object.
        abpmDeviceInformation.nativeDeviceProtocol(
                AbpmDeviceInformationMapper.protocolToJsonString( deviceInformation.getProtocol() )
        );
        abpmDeviceInformation.firmwareVersion( deviceInformation.getFirmwareVersion() );
        abpmDeviceInformation.accumulatorVoltage( deviceInformation.getAccumulatorVoltage() );
        abpmDeviceInformation.referenceToken( deviceInformation.getReferenceToken() );
        abpmDeviceInformation.time( deviceInformation.getTime() );
        abpmDeviceInformation.firmwareNumber( deviceInformation.getFirmwareNumber() );
        abpmDeviceInformation.mainFirmwareVersionNumber( deviceInformation.getMainFirmwareVersionNumber() );
        abpmDeviceInformation.memoryVoltage( deviceInformation.getMemoryVoltage() );
        abpmDeviceInformation.dateOfCalibration( deviceInformation.getDateOfCalibration() );
        // The device comes from abpmDeviceInformationToDevice, which sets no properties on it.
        abpmDeviceInformation.device( abpmDeviceInformationToDevice( deviceInformation, deviceClass ) );

        return abpmDeviceInformation.build();
    }

    @Override
    public Device deviceFromDC( de.fenbetia.dc.bp.domain.AbpmDeviceInformation deviceInformation, DeviceClass deviceClass ) {
        if ( deviceInformation == null ) {
            return null;
        }

        Device.DeviceBuilder<?, ?> device = Device.builder();

        // fromDC never calls deviceFromDC, so building the nested information does not loop back
        // here.
        device.deviceInformation( fromDC( deviceInformation, deviceClass ) );
        // The profile's device type, or null when there is no profile, is converted together with
        // the caller's DeviceClass.
        device.deviceType(
                deviceTypeMapper.fromDC( deviceInformationProfileDeviceType( deviceInformation ), deviceClass )
        );
        device.serialNumber( deviceInformation.getSerialNumber() );

        return device.build();
    }

    @Override
    public de.fenbetia.dc.bp.domain.AbpmDeviceInformation toDC( AbpmDeviceInformation deviceInformation ) {
        if ( deviceInformation == null ) {
            return null;
        }

        // Only the fields set below are copied; profile, protocol, serial number and the derived
        // flags are not written back, so they keep whatever the no-arg constructor gives them.
        de.fenbetia.dc.bp.domain.AbpmDeviceInformation abpmDeviceInformation = new de.fenbetia.dc.bp.domain.AbpmDeviceInformation();

        abpmDeviceInformation.setAccumulatorVoltage( deviceInformation.getAccumulatorVoltage() );
        abpmDeviceInformation.setTime( deviceInformation.getTime() );
        abpmDeviceInformation.setReferenceToken( deviceInformation.getReferenceToken() );
        abpmDeviceInformation.setFirmwareVersion( deviceInformation.getFirmwareVersion() );
        abpmDeviceInformation.setMemoryVoltage( deviceInformation.getMemoryVoltage() );
        abpmDeviceInformation.setMeasurementCount( deviceInformation.getMeasurementCount() );
        abpmDeviceInformation.setDateOfCalibration( deviceInformation.getDateOfCalibration() );
        abpmDeviceInformation.setFirmwareNumber( deviceInformation.getFirmwareNumber() );
        abpmDeviceInformation.setMainFirmwareVersionNumber( deviceInformation.getMainFirmwareVersionNumber() );
        // Converts through the default method to the enum name, or to null.
        abpmDeviceInformation.setLicense( toDC( deviceInformation.getLicense() ) );

        return abpmDeviceInformation;
    }

    private boolean deviceInformationProfilePwaEncrypted( de.fenbetia.dc.bp.domain.AbpmDeviceInformation abpmDeviceInformation ) {
        AbpmDeviceProfile profile = abpmDeviceInformation.getProfile();
        // A missing profile reads as not encrypted.
        if ( profile == null ) {
            return false;
        }
        return profile.isPwaEncrypted();
    }

    protected Device abpmDeviceInformationToDevice( de.fenbetia.dc.bp.domain.AbpmDeviceInformation abpmDeviceInformation,
                                                    DeviceClass deviceClass ) {
        if ( abpmDeviceInformation == null ) {
            return null;
        }

        // No properties are copied from the source; the source is only checked for null, and the
        // result holds builder defaults.
        Device.DeviceBuilder<?, ?> device = Device.builder();
        device.serialNumber( abpmDeviceInformation.getSerialNumber() );

        return device.build();
    }

    private DeviceType deviceInformationProfileDeviceType( de.fenbetia.dc.bp.domain.AbpmDeviceInformation abpmDeviceInformation ) {
        AbpmDeviceProfile profile = abpmDeviceInformation.getProfile();
        if ( profile == null ) {
            // A missing profile passes a null device type on to DeviceTypeMapper.
            return null;
        }
        return profile.getDeviceType();
    }
}
