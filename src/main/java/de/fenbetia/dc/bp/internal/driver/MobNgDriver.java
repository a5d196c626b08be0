/*
 * Drives a measuring device over a serial connection by building a communication job through
 * CommunicationJobFactory for each capability and running the jobs in fixed orders. readSettings
 * runs SYNC and then a series of reads, and returns the connection's device information.
 * readMeasurements takes its record count from that device information, fetches the whole
 * measurement dump in one job, and splits it into fixed-size records on an IO thread, emitting
 * each one on a Flowable. processMeasurement is the per-record hook that subclasses override.
 * Header (additional) data is written and read in four blocks whose sizes and offsets come from
 * HeaderCommandConversionPolicy.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.IEMBPV1Adapter;
import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.Protocol;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.builder.conversion.HeaderCommandConversionPolicy;
import de.fenbetia.dc.bp.internal.builder.response.MeasurementResponsePolicy;
import de.fenbetia.dc.bp.internal.flow.CommandExecutionContext;
import de.fenbetia.dc.bp.internal.flow.CommunicationJob;
import de.fenbetia.dc.bp.internal.flow.CommunicationJobFactory;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.IDeviceAndCableListener;
import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.dc.commons.api.driver.v1.IStandardDriver;
import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.internal.ICommunicationJob;
import de.fenbetia.dc.commons.internal.IDeviceResponsePolicy;
import de.fenbetia.dc.commons.internal.IResponseValidator;
import de.fenbetia.dc.commons.internal.ISerialPort;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.StopWatch;

public class MobNgDriver extends DeviceDiscoverDriver
		implements IStandardDriver<ISerialPort, IEMBPV1Adapter, IEMMobDeviceConnection> {

	/**
	 * Job attribute key under which the encrypted subclass hands the current BPMeasurement to its
	 * PWA sub job.
	 */
	public static final String CURRENT_MEASUREMENT = "CURRENT_MEASUREMENT";
	/**
	 * Exact byte length that writeAdditionalData requires and readAdditionalData returns.
	 */
	public static final int ADDITIONAL_DATA_LENGTH = 68;
	/**
	 * Record status that ends the measurement dump; readMeasurements leaves its loop when it meets
	 * this status.
	 */
	public static final int END_RESPONSE_CODE = 0x07; // 7
	/**
	 * Bytes per record in the dump, and the number of bytes copied into the decoding buffer for
	 * each record.
	 */
	public static final int MEASUREMENT_LENGTH = 25;
	/**
	 * Size of the buffer handed to the response policy, and of the leading part of the dump in the
	 * expected result size.
	 */
	public static final int COMMON_RECORDING_DATA_LENGTH = 26;
	/**
	 * Status byte of a record that should be decoded.
	 */
	public static final int MEASUREMENT_OK_RESPONSE = 0x67; // 103
	/**
	 * Used as the inclusive last block index, so readAdditionalData reads blocks 0 to 3, four in
	 * all.
	 */
	public static final int ADDITIONAL_DATA_BLOCK_COUNT = 3;
	/**
	 * Stored as the license by readSettings, because this driver sends no license read.
	 */
	public static final String NO_LICENSE = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
	/**
	 * Decodes each record buffer into a RecordingEvent during readMeasurements.
	 */
	protected MeasurementResponsePolicy measurementResponsePolicy;

	public MobNgDriver(DeviceProfile deviceProfile) {
		super(deviceProfile);
		this.measurementResponsePolicy = new MeasurementResponsePolicy();
	}

	/**
	 * @return true if command encryption has to be used
	 */
	public boolean useCommandEncryption() {
		// The encrypted subclass overrides this to return true.
		return false;
	}

	@Override
	public AbpmDeviceInformation readSettings(IEMMobDeviceConnection deviceConnection) throws CommunicationException {
		CommandExecutionContext context = new CommandExecutionContext(deviceConnection);

		// All of these jobs share one context and run in this order, starting with SYNC; callers
		// get whatever the jobs leave in the device information.
		CommunicationJobFactory.create(this, Capability.SYNC, context).exec();
		Integer count = readMeasurementCount(deviceConnection);
		logger.info("Read measurement count: " + count);
		CommunicationJobFactory.create(this, Capability.READ_TIME, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_CALIBRATION_DATE, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_REFERENCE_TOKEN, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_CURRENT_PROTOCOL, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_PROTOCOL_SETTINGS, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_ACC_VOLTAGE, context).exec();
		CommunicationJobFactory.create(this, Capability.READ_MEMO_VOLTAGE, context).exec();
		// Set after all the reads, so it replaces any license value stored earlier.
		deviceConnection.getDeviceInformation().setLicense(NO_LICENSE);
		return deviceConnection.getDeviceInformation();
	}

	@Override
	public Integer readMeasurementCount(IEMMobDeviceConnection deviceConnection) throws CommunicationException {
		// Builds its job from the connection instead of a shared context, and casts the converted
		// response to Integer; a response of another type fails with ClassCastException.
		return (Integer) CommunicationJobFactory
				.create(this, Capability.READ_MEASUREMENT_COUNT, deviceConnection)
				.exec()
				.getResult()
				.getConvertedResponse();
	}

	/**
	 * Reads the whole dump in one job sized from the stored count, then runs every response
	 * validator of the command over the raw bytes; an exception from a validator reaches the
	 * caller. Example: 4 stored measurements give 26 + 4 * 25 = 126 expected bytes.
	 */
	private CommunicationJob readMeasurementsInternal(
			IEMMobDeviceConnection deviceConnection,
			CommandExecutionContext context
	) throws IDeviceResponsePolicy.ResponseException {
		CommunicationJob readMeasurements = CommunicationJobFactory.create(this, Capability.READ_MEASUREMENTS, context);
		int expectedResultByteCount = COMMON_RECORDING_DATA_LENGTH +
				deviceConnection.getDeviceInformation().getMeasurementCount() * MEASUREMENT_LENGTH;
		readMeasurements.setExpectedResultSize(expectedResultByteCount).exec();
		// Validate result
		for (IResponseValidator v : readMeasurements.getCommand().getResponseValidators()) {
			v.validate(readMeasurements.getResult().getResponseBytes(), readMeasurements);
		}
		return readMeasurements;
	}

	@Override
	public Flowable<RecordingEvent> readMeasurements(IEMMobDeviceConnection deviceConnection)
			throws CommunicationException {
		// Uses the count already stored in the device information and does not ask the device for
		// it.
		int numLastMeasurements = deviceConnection.getDeviceInformation().getMeasurementCount();
		if (numLastMeasurements <= 0) {
			logger.warn("No measurements on device {} present. Aborting.", deviceConnection.getDeviceInformation().getSerialNumber());
			// With a count of zero or less nothing is sent, and subscribers get an immediate
			// completion.
			return Flowable.empty();
		}
		logger.info("Measurement count: " + numLastMeasurements);

		CommandExecutionContext context = new CommandExecutionContext(deviceConnection);
		// Nothing in the lambda runs until something subscribes. subscribeOn moves the serial
		// reading onto an IO thread, BUFFER keeps every event for a slow subscriber, and an
		// exception thrown in the lambda reaches the subscriber as onError.
		return Flowable.<RecordingEvent>create(emitter -> {
			CommunicationJob readMeasurements = readMeasurementsInternal(deviceConnection, context);
			// Index 0 stays zero; each record fills indices 1 to 25.
			byte[] commonRecordingData = new byte[COMMON_RECORDING_DATA_LENGTH];
			// Records begin at offset 1, and each record's status is its second byte: the status
			// of the first record is at byte 2, the next at 27, then 52.
			int bytePos = 1;
			ProcessingContext processingContext = new ProcessingContext(readMeasurements, deviceConnection);
			readMeasurements.addJobAttribute("PROCESSING_CONTEXT", processingContext);
			processingContext.getCurrentMeasurementIndex();
			// Runs while the index is at most the stored count; an END status leaves earlier.
			while (processingContext.getCurrentMeasurementIndex() <= deviceConnection.getDeviceInformation()
					.getMeasurementCount()) {
				StopWatch watch = new StopWatch();
				watch.start();

				byte[] response = readMeasurements.getResult().getResponseBytes();
				// The watch is started above, so it times how long each record takes from here to
				// processing.
				if (response[bytePos + 1] == MEASUREMENT_OK_RESPONSE) {
					System.arraycopy(response, bytePos, commonRecordingData, 1, MEASUREMENT_LENGTH);
					RecordingEvent event = measurementResponsePolicy.processWithoutValidation(
							readMeasurements.getCommand(),
							commonRecordingData,
							readMeasurements);
					if (event instanceof final BPMeasurement bpMeasurement) {
						logger.info("EVENT index:%s sys:%s return: %s".formatted(bpMeasurement.getIndex(), bpMeasurement.getSys(), bpMeasurement.getReturnCode()));
					} else {
						logger.info("EVENT index:%s".formatted(event.getIndex()));
					}
					// The event is emitted before processMeasurement, so a subclass that adds data
					// later changes the object subscribers already hold.
					emitter.onNext(event);
					if (event instanceof BPMeasurement measurement) {
						processMeasurement(measurement, processingContext, watch);
					} else {
						// An event that is not a BPMeasurement still raises the no-PWA counter but
						// publishes nothing.
						processingContext.incNoPwaCounter();
						watch.stop();
					}
					// Moves to the next record; record starts go 1, 26, 51.
					bytePos += MEASUREMENT_LENGTH;
				} else if (response[bytePos + 1] == END_RESPONSE_CODE) {
					logger.info("Reading measurement data finished.");
					break;
				} else {
					logger.warn("Unexpected response code {}", response[bytePos + 1]);
					bytePos += MEASUREMENT_LENGTH;
				}

				// The index rises on every pass that does not hit END, including passes with an
				// unexpected status, so the stored count bounds the loop.
				processingContext.incCurrentMeasurementIndex();
			}
			emitter.onComplete();
		}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io());
	}

	/**
	 * Base handling: a PWA-related record is only logged, is not counted and is not published, and
	 * its watch keeps running. Any other record raises the no-PWA counter and publishes
	 * MEASUREMENT-RECEIVED with the elapsed milliseconds.
	 */
	protected void processMeasurement(BPMeasurement measurement, ProcessingContext context, StopWatch watch) {
		logger.debug("Reading measurement #{}", context.getCurrentMeasurementIndex());
		if (measurement.getReturnCode().isPwaRelated()) {
			logger.warn("Ignore PWA data");
		} else {
			logger.debug("Reading measurement #{} has no pwa data.", context.getCurrentMeasurementIndex());
			context.incNoPwaCounter();
			watch.stop();
			context.getDeviceConnection().publishEvent("MEASUREMENT-RECEIVED", null, measurement, Capability.READ_MEASUREMENT, watch.getTime());
		}
	}

	private boolean rawDataReadSuccessfully(ICommunicationJob readPwaMeasurement) {
		return readPwaMeasurement.getLatestResult()
				.isSuccessful() && ((Boolean) readPwaMeasurement
				.getResult()
				.getConvertedResponse()) && !readPwaMeasurement
				.getSubJobs()
				.isEmpty();
	}

	@Override
	public boolean switchBaudRate(IEMMobDeviceConnection deviceConnection) throws CommunicationException {
		boolean successful = CommunicationJobFactory
				.create(this, Capability.SWITCH_BAUD_RATE, deviceConnection)
				.exec()
				.getResult()
				.isSuccessful();
		// After a successful switch, the connection is closed, reopened and synced again through
		// its driver before true is returned.
		if (successful) {
			logger.debug("Switch baud rate was successful. Reestablish connection.");
			deviceConnection.close();
			deviceConnection.open(IDeviceAndCableListener.STATE_HINT.STANDARD);
			deviceConnection.getDriver().sync(deviceConnection);
		}
		return successful;
	}

	@Override
	public boolean clearDevice(IEMMobDeviceConnection deviceConnection) {
		// The three steps run in this order, and true is returned once they have run, without
		// checking their results.
		CommandExecutionContext context = new CommandExecutionContext(deviceConnection);
		// wipe the patientkey
		CommunicationJobFactory.create(this, Capability.WRITE_PATIENT_KEY, context, "").exec();
		// delete the measurements
		CommunicationJobFactory.create(this, Capability.DELETE_MEASUREMENTS, context).exec();
		// wipe the header data
		writeAdditionalData(deviceConnection, new byte[ADDITIONAL_DATA_LENGTH]);
		return true;
	}

	@Override
	public boolean prepareDevice(DeviceJobConfiguration deviceJobConfiguration) {
		// Always false in this driver.
		return false;
	}


	public boolean writeProtocol(IEMMobDeviceConnection deviceConnection, Protocol protocol) {
		CommandExecutionContext context = new CommandExecutionContext(deviceConnection);
		// Sends the protocol number first, then the protocol in two parts on the same context, and
		// returns true without checking the job results.
		CommunicationJobFactory.create(this, Capability.SET_PROTOCOL_NUMBER, context, protocol.getProtocolNumber()).exec();
		CommunicationJobFactory.create(this, Capability.PROGRAM_PROTOCOL_PART1, context, protocol).exec();
		CommunicationJobFactory.create(this, Capability.PROGRAM_PROTOCOL_PART2, context, protocol).exec();
		return true;
	}

	@Override
	public boolean setTimeAndDate(IEMMobDeviceConnection deviceConnection, LocalDateTime timeAndDate) {
		// Returns whether the single SET_TIME_AND_DATE job succeeded; writePatientKey works the
		// same way.
		return CommunicationJobFactory
				.create(this, Capability.SET_TIME_AND_DATE, deviceConnection, timeAndDate)
				.exec()
				.getResult()
				.isSuccessful();
	}

	@Override
	public boolean writePatientKey(IEMMobDeviceConnection deviceConnection, String key) {
		CommunicationJob job = CommunicationJobFactory.create(this, Capability.WRITE_PATIENT_KEY, deviceConnection, key);
		return job.exec()
				.getResult()
				.isSuccessful();
	}

	@Override
	public boolean writeLicense(IEMMobDeviceConnection deviceConnection, String licenseKey) {
		// Both license methods return false here; the encrypted subclass overrides them.
		return false;
	}

	@Override
	public boolean resetLicense(IEMMobDeviceConnection deviceConnection) {
		return false;
	}

	@Override
	public boolean writeAdditionalData(IEMMobDeviceConnection deviceConnection, byte[] payload) {

		// Only exactly 68 bytes pass; any other length throws before a block is sent, and a null
		// payload fails here as well.
		if (payload.length != ADDITIONAL_DATA_LENGTH) {
			throw new InvalidPayloadLengthException(
					"Payload with length " + payload.length + " does not match expected length of "
							+ ADDITIONAL_DATA_LENGTH);
		}
		byte[] srcbuf = new byte[ADDITIONAL_DATA_LENGTH];
		System.arraycopy(payload, 0, srcbuf, 0, Math.min(ADDITIONAL_DATA_LENGTH, payload.length));
		// Running offset into srcbuf; after block i it equals the sum of BYTES_PER_BLOCK for
		// blocks 0 to i.
		int currentBytePosition = 0;
		//header consists of 4 blocks of 20 bytes, each with its own payload length and start offset
		for (int currentWriteIndex = 0; currentWriteIndex <= ADDITIONAL_DATA_BLOCK_COUNT; currentWriteIndex++) {
			// Each block is a 20-byte frame; its slice of the payload goes at the block's start
			// position, and the rest of the frame stays zero.
			byte[] blockBuffer = new byte[20];
			System.arraycopy(
					srcbuf,
					currentBytePosition,
					blockBuffer,
					HeaderCommandConversionPolicy.STARTPOSITION_PER_BLOCK[currentWriteIndex],
					HeaderCommandConversionPolicy.BYTES_PER_BLOCK[currentWriteIndex]);
			CommunicationJob writeJob = CommunicationJobFactory.create(
					this,
					Capability.WRITE_HEADER,
					deviceConnection,
					blockBuffer);
			// BLOCK_NUMBER tells the WRITE_HEADER job which of the four blocks it carries.
			writeJob.addJobAttribute("BLOCK_NUMBER", currentWriteIndex);
			boolean successful = writeJob.exec().getResult().isSuccessful();
			//Stop if an error occurs
			if (!successful) {
				// Blocks that were already written stay on the device, and the stored header keeps
				// its old value.
				return false;
			}
			currentBytePosition += HeaderCommandConversionPolicy.BYTES_PER_BLOCK[currentWriteIndex];
		}
		// The stored header changes only after all four blocks have succeeded.
		deviceConnection.getDeviceInformation().setAdditionalData(ArrayUtils.toObject(payload));
		return true;
	}

	@Override
	public byte[] readAdditionalData(IEMMobDeviceConnection deviceConnection) {
		byte[] buf = new byte[ADDITIONAL_DATA_LENGTH];
		int currentPositionInBuf = 0;
		// Mirrors writeAdditionalData: one READ_HEADER job per block, with each block's slice
		// appended to buf.
		for (int currentReadIndex = 0; currentReadIndex <= ADDITIONAL_DATA_BLOCK_COUNT; currentReadIndex++) {
			CommunicationJob readJob = CommunicationJobFactory.create(this, Capability.READ_HEADER, deviceConnection);
			readJob.addJobAttribute("BLOCK_NUMBER", currentReadIndex);
			// The converted response is cast to byte[] without checking whether the job succeeded;
			// the slice is then taken from the block's start position.
			byte[] data = (byte[]) readJob.exec().getResult().getConvertedResponse();
			//The data we want is at an offset, see writeAdditionalData
			System.arraycopy(
					data,
					HeaderCommandConversionPolicy.STARTPOSITION_PER_BLOCK[currentReadIndex],
					buf,
					currentPositionInBuf,
					HeaderCommandConversionPolicy.BYTES_PER_BLOCK[currentReadIndex]);
			currentPositionInBuf += HeaderCommandConversionPolicy.BYTES_PER_BLOCK[currentReadIndex];
		}
		// The stored header is replaced with the bytes just read.
		deviceConnection.getDeviceInformation().setAdditionalData(ArrayUtils.toObject(buf));
		return buf;
	}

}
