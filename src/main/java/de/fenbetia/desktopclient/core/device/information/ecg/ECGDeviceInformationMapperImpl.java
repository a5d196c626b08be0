/*
 * Converts ECG device information between the data-commons domain classes and the client's
 * builder-based model by copying each field explicitly. Every public method returns null for a
 * null input. deviceFromDC builds on the others: it builds the information through the ECG fromDC
 * overload and resolves the device type through the DeviceTypeMapper field, handing it the same
 * DeviceClass restriction. toDC goes the other way, using setters on a newly constructed domain
 * object and leaving nullable wrapper fields unset when they are null.
 */
package de.fenbetia.desktopclient.core.device.information.ecg;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.DeviceType;
import de.fenbetia.dc.ecg.gtm.domain.ECGDeviceProfile;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;

import org.mapstruct.factory.Mappers;

public class ECGDeviceInformationMapperImpl implements ECGDeviceInformationMapper
{

	/**
	 * Obtained once per instance and reused by deviceFromDC for every device type conversion.
	 */
	private final DeviceTypeMapper deviceTypeMapper = Mappers.getMapper(DeviceTypeMapper.class);


	@Override
	public DeviceInformation fromDC(final AbstractDeviceInformation deviceInformation, final DeviceClass deviceClassRestriction)
	{
		if (deviceInformation == null)
		{
			return null;
		}

		// Builds the general model from the shared fields only. Unlike the ECG overload, a null
		// measurement count passes through unchanged.
		DeviceInformation.DeviceInformationBuilder<?, ?> deviceInformation1 = DeviceInformation.builder();

		deviceInformation1.firmwareVersion(deviceInformation.getFirmwareVersion());
		deviceInformation1.accumulatorVoltage(deviceInformation.getAccumulatorVoltage());
		deviceInformation1.measurementCount(deviceInformation.getMeasurementCount());
		deviceInformation1.referenceToken(deviceInformation.getReferenceToken());
		deviceInformation1.time(deviceInformation.getTime());
		// Only the serial number reaches the nested device, so its type and information stay
		// empty.
		deviceInformation1.device(Device.builder().serialNumber(deviceInformation.getSerialNumber()).build());

		return deviceInformation1.build();
	}

	@Override
	public ECGDeviceInformation fromDC(final de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation, final DeviceClass deviceClassRestriction)
	{
		if ( deviceInformation == null)
		{
			return null;
		}

		ECGDeviceInformation.ECGDeviceInformationBuilder<?, ?> eCGDeviceInformation = ECGDeviceInformation.builder();

		// A null count is replaced by 0, so a device that reports no count shows 0 measurements
		// instead of null.
		if (deviceInformation.getMeasurementCount() != null)
		{
			eCGDeviceInformation.measurementCount(deviceInformation.getMeasurementCount());
		}
		else
		{
			eCGDeviceInformation.measurementCount(0);
		}
		eCGDeviceInformation.recorderState(deviceInformation.getDeviceState());
		eCGDeviceInformation.firmwareVersion(deviceInformation.getFirmwareVersion());
		eCGDeviceInformation.accumulatorVoltage(deviceInformation.getAccumulatorVoltage());
		eCGDeviceInformation.referenceToken(deviceInformation.getReferenceToken());
		eCGDeviceInformation.time(deviceInformation.getTime());

		// The ECG-specific recording, runtime and battery fields follow the common ones and are
		// copied as they are.
		eCGDeviceInformation.recording(deviceInformation.isRecording());
		eCGDeviceInformation.recordTimeInMinutes(deviceInformation.getRecordTimeInMinutes());
		eCGDeviceInformation.batteryLevelPercentage(deviceInformation.getBatteryLevelPercentage());
		eCGDeviceInformation.recordingDaysAtCurrentCharge(deviceInformation.getRecordingDaysAtCurrentCharge());
		eCGDeviceInformation.recordingDaysAtMaximumCharge(deviceInformation.getRecordingDaysAtMaximumCharge());
		eCGDeviceInformation.recordingDaysFromLookupTable(deviceInformation.isRecordingDaysFromLookupTable());

		eCGDeviceInformation.device(Device.builder().serialNumber(deviceInformation.getSerialNumber()).build());

		return eCGDeviceInformation.build();
	}

	@Override
	public Device deviceFromDC(final de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation, final DeviceClass deviceClassRestriction)
	{
		if ( deviceInformation == null)
		{
			return null;
		}

		Device.DeviceBuilder<?, ?> device1 = Device.builder();

		// Passing the ECG-typed argument selects the ECG fromDC overload. The device therefore
		// gets the full ECG information, whose own device holds only the serial number.
		device1.deviceInformation(fromDC(deviceInformation, deviceClassRestriction));
		// A missing profile yields null here, and that null is passed to DeviceTypeMapper together
		// with the restriction.
		device1.deviceType(deviceTypeMapper.fromDC(deviceInformationProfileDeviceType(deviceInformation), deviceClassRestriction));
		device1.serialNumber(deviceInformation.getSerialNumber());

		return device1.build();
	}

	@Override
	public de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation toDC(final ECGDeviceInformation deviceInformation)
	{
		if ( deviceInformation == null )
		{
			return null;
		}

		final de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation eCGDeviceInformation = new de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation();

		// recorderState maps back to deviceState, reversing the renaming done in fromDC.
		eCGDeviceInformation.setDeviceState(deviceInformation.getRecorderState());
		eCGDeviceInformation.setAccumulatorVoltage(deviceInformation.getAccumulatorVoltage());
		eCGDeviceInformation.setTime(deviceInformation.getTime());
		eCGDeviceInformation.setMeasurementCount(deviceInformation.getMeasurementCount());
		eCGDeviceInformation.setReferenceToken(deviceInformation.getReferenceToken());
		eCGDeviceInformation.setFirmwareVersion(deviceInformation.getFirmwareVersion());

		// A null wrapper field is skipped, so the domain object keeps the value its constructor
		// gave it. The same applies to the three recording-days fields below.
		if (deviceInformation.getRecording() != null)
		{
			eCGDeviceInformation.setRecording( deviceInformation.getRecording() );
		}
		eCGDeviceInformation.setRecordTimeInMinutes(deviceInformation.getRecordTimeInMinutes());
		eCGDeviceInformation.setBatteryLevelPercentage(deviceInformation.getBatteryLevelPercentage());

		if (deviceInformation.getRecordingDaysAtCurrentCharge() != null)
		{
			eCGDeviceInformation.setRecordingDaysAtCurrentCharge( deviceInformation.getRecordingDaysAtCurrentCharge() );
		}
		if (deviceInformation.getRecordingDaysAtMaximumCharge() != null)
		{
			eCGDeviceInformation.setRecordingDaysAtMaximumCharge( deviceInformation.getRecordingDaysAtMaximumCharge() );
		}
		if (deviceInformation.getRecordingDaysFromLookupTable() != null)
		{
			eCGDeviceInformation.setRecordingDaysFromLookupTable(deviceInformation.getRecordingDaysFromLookupTable());
		}

		return eCGDeviceInformation;
	}

	/**
	 * Reads profile.deviceType without failing on a missing profile: it returns null when the
	 * device information has no profile.
	 */
	private DeviceType deviceInformationProfileDeviceType(de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation)
	{
		ECGDeviceProfile profile = deviceInformation.getProfile();
		if ( profile == null )
		{
			return null;
		}
		return profile.getDeviceType();
	}
}
