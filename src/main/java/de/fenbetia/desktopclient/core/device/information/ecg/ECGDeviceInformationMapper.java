/*
 * Declares MapStruct conversions between the data-commons device information records and the
 * client's device model, with ECG information mapped in both directions. Device type and exam
 * settings conversions are handed to DeviceTypeMapper and EcgExamSettingsMapper. The DeviceClass
 * context argument is not a mapped field; it is passed along to those helpers. Mapping a full
 * Device builds its information through the ECG fromDC method, whose nested device carries only
 * the serial number.
 */
package de.fenbetia.desktopclient.core.device.information.ecg;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.type.DeviceTypeMapper;
import de.fenbetia.desktopclient.model.job.EcgExamSettingsMapper;
import de.fenbetia.desktopclient.model.job.exam.EcgExamSettings;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * MapStruct uses the listed mappers for fields whose types they convert, for example
 * profile.deviceType into the client's device type.
 */
@Mapper(uses = {DeviceTypeMapper.class, EcgExamSettingsMapper.class})
public interface ECGDeviceInformationMapper
{

	/**
	 * Maps the given dc device information to a device information
	 *
	 * @param deviceInformation from data-commons
	 * @return device information
	 */
	@Mapping(target = "device", expression = "java(Device.builder().serialNumber(deviceInformation.getSerialNumber()).build())")
	DeviceInformation fromDC(
			AbstractDeviceInformation deviceInformation,
			@Context final DeviceClass deviceClassRestriction
	);

	/**
	 * Maps the given dc ecg device information to an ecg device information
	 *
	 * @param deviceInformation from data-commons
	 * @return ecg device information
	 */
	@Mappings({
			          // The nested device is built from the serial number alone, so the
			          // information object never holds the full Device it belongs to. A null
			          // measurement count becomes 0, and the source's deviceState goes into
			          // recorderState.
			          @Mapping(target = "device", expression = "java(Device.builder()" +
			                                                   ".serialNumber(deviceInformation.getSerialNumber())" +
			                                                   ".build())"),
			          @Mapping(target = "measurementCount", defaultValue = "0"),
			          @Mapping(source = "deviceState", target = "recorderState")
	          })
	ECGDeviceInformation fromDC(
			de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation,
			@Context final DeviceClass deviceClassRestriction
	);

	/**
	 * Maps the given dc ecg device information to a device
	 *
	 * @param deviceInformation from data-commons
	 * @return ecg device
	 */
	@Mappings({
			          // Source "." passes the whole input to the ECG fromDC method to fill
			          // deviceInformation. A missing profile gives a null device type instead of
			          // failing.
			          @Mapping(source = ".", target = "deviceInformation"),
			          @Mapping(source = "profile.deviceType", target = "deviceType")
	          })
	Device deviceFromDC(
			de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation,
			@Context final DeviceClass deviceClassRestriction
	);

	/**
	 * Maps the given ecg device information to a dc ecg device information
	 *
	 * @param deviceInformation domain
	 * @return model from data-commons
	 */
	@Mapping(source = "recorderState", target = "deviceState")
	de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation toDC(ECGDeviceInformation deviceInformation);



	// derives the exam settings from the dc ecg device information

	static EcgExamSettings toExamSettings(final de.fenbetia.dc.ecg.gtm.domain.ECGDeviceInformation deviceInformation)
	{
		// The settings mapper is looked up here because a static interface method has no instance
		// that could hold an injected one.
		final EcgExamSettingsMapper mapper = Mappers.getMapper(EcgExamSettingsMapper.class);

		return mapper.fromDC(deviceInformation);
	}
}
