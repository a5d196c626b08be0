/*
 * Variant of MobNgDriver for devices that take encrypted commands. It reports that command
 * encryption is used, reads the license as part of the settings, and supports writing and
 * resetting the license. For measurements that carry PWA data, it fetches the raw data during
 * readMeasurements through a sub job under the measurement-reading job, then publishes a separate
 * event for that measurement.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.flow.CommandExecutionContext;
import de.fenbetia.dc.bp.internal.flow.CommunicationJob;
import de.fenbetia.dc.bp.internal.flow.CommunicationJobFactory;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import org.apache.commons.lang3.time.StopWatch;

public class MobNgEncryptedDriver extends MobNgDriver {

	public MobNgEncryptedDriver(DeviceProfile deviceProfile) {
		super(deviceProfile);
	}

	@Override
	public boolean useCommandEncryption() {
		return true;
	}

	@Override
	public AbpmDeviceInformation readSettings(IEMMobDeviceConnection deviceConnection) throws CommunicationException {
		// Same order as the parent, with READ_LICENSE after the calibration date; the license is
		// not overwritten afterwards, and the count result is discarded.
		CommandExecutionContext context = new CommandExecutionContext(deviceConnection);

		CommunicationJobFactory.create(this, Capability.SYNC, context).exec();
		readMeasurementCount(deviceConnection);
		CommunicationJobFactory.create(this, Capability.READ_TIME, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_CALIBRATION_DATE, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_LICENSE, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_REFERENCE_TOKEN, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_CURRENT_PROTOCOL, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_PROTOCOL_SETTINGS, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_ACC_VOLTAGE, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_MEMO_VOLTAGE, context).exec();
		return deviceConnection.getDeviceInformation();
	}

	@Override
	protected void processMeasurement(BPMeasurement measurement, ProcessingContext context, StopWatch watch) {
		logger.debug("Reading measurement #{}", context.getCurrentMeasurementIndex());
		if (measurement.getReturnCode().isPwaRelated()) {
			logger.debug("Reading measurement #{} has pwa data.", context.getCurrentMeasurementIndex());
			// The sub job hangs under the parent job held by the processing context. It gets the
			// record index, the number of records so far without PWA data, and the measurement
			// itself as attributes.
			CommunicationJob readPwaMeasurement = context.getParent().addSubJob(getCommand(Capability.READ_PWA_MEASUREMENT));
			readPwaMeasurement.addJobAttribute("CURRENT_MEASUREMENT_INDEX", context.getCurrentMeasurementIndex())
					.addJobAttribute("NO_PWA_MEASUREMENT_COUNTER", context.getNoPWACounter());
			readPwaMeasurement.addJobAttribute(CURRENT_MEASUREMENT, measurement);
			readPwaMeasurement.exec();
			// Success needs a successful latest result, a true Boolean converted result and at
			// least one sub job. Only then are the ADC bytes attached to the measurement that was
			// already emitted, and PWA-MEASUREMENT-RECEIVED is published with the elapsed
			// milliseconds.
			if (rawDataReadSuccessfully(readPwaMeasurement)) {
				measurement.getPwa().setPwaADC((byte[]) readPwaMeasurement.getLatestResult().getConvertedResponse());
				watch.stop();
				context.getDeviceConnection().publishEvent("PWA-MEASUREMENT-RECEIVED", null, measurement, Capability.READ_PWA_MEASUREMENT, watch.getTime());
			} else {
				// On failure the measurement gets no ADC data and nothing is published.
				logger.error("Failed to read PWA Data");
			}
		} else {
			logger.debug("Reading measurement #{} has no pwa data.", context.getCurrentMeasurementIndex());
			// Only records without PWA data raise this counter, which the next PWA sub job
			// receives.
			context.incNoPwaCounter();
			watch.stop();
			context.getDeviceConnection().publishEvent("MEASUREMENT-RECEIVED", null, measurement, Capability.READ_MEASUREMENT, watch.getTime());
		}
	}

	private boolean rawDataReadSuccessfully(ICommunicationJob readPwaMeasurement) {
		return readPwaMeasurement.getLatestResult().isSuccessful() && ((Boolean) readPwaMeasurement.getResult().getConvertedResponse())
				&& !readPwaMeasurement.getSubJobs().isEmpty();
	}

	@Override
	public boolean writeLicense(IEMMobDeviceConnection deviceConnection, String licenseKey) {
		// Both license methods return whether their single job succeeded.
		CommunicationJob job = CommunicationJobFactory.create(this, Capability.WRITE_LICENSE, deviceConnection, licenseKey);
		return job.exec().getResult().isSuccessful();
	}

	@Override
	public boolean resetLicense(IEMMobDeviceConnection deviceConnection) {
		CommunicationJob job = CommunicationJobFactory.create(this, Capability.RESET_LICENSE, deviceConnection);
		return job.exec().getResult().isSuccessful();
	}
}
