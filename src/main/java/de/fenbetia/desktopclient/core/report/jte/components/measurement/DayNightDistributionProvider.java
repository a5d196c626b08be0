/*
 * Counts a recording's blood pressure measurement events and splits the count into night and day.
 * The split uses the first sleep interval found for the recording and the exam settings. Callers
 * get total counts and valid-only counts, then pass both to getPercentDayNightDistribution for
 * per-period valid percentages. The event list is read again on each count call.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurement;

import de.fenbetia.bplimits.MathUtil;
import de.fenbetia.desktopclient.core.recording.IntervalSetting;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.job.RecordingIntervalSupport;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DayNightDistributionProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(DayNightDistributionProvider.class);

	private final AbpmExamSettings examSettings;

	public DayNightDistributionProvider(AbpmExamSettings examSettings) {
		this.examSettings = examSettings;
	}

	/**
	 * Filters by BPMeasurementEvent.isMeasurementValid before counting, so each period holds only
	 * valid measurements.
	 */
	DayNightDistribution getValidDayNightDistribution(Recording recording) {
		List<BPMeasurementEvent> allMeasurements = getAllMeasurements(recording);
		List<BPMeasurementEvent> validMeasurements = getValidMeasurements(allMeasurements);
		return createDayNightDistribution(recording, validMeasurements);
	}

	DayNightDistribution getTotalDayNightDistribution(Recording recording) {
		List<BPMeasurementEvent> allMeasurements = getAllMeasurements(recording);
		return createDayNightDistribution(recording, allMeasurements);
	}

	/**
	 * Applies the same nominator/denominator to each of the three fields, so argument order
	 * matters: valid counts first, all counts second.
	 */
	DayNightDistribution getPercentDayNightDistribution(DayNightDistribution validMeasurements, DayNightDistribution allMeasurements) {
		long nPercent = percentValueFor(validMeasurements.nTotal(), allMeasurements.nTotal());
		long nightPercent = percentValueFor(validMeasurements.nNight(), allMeasurements.nNight());
		long dayPercent = percentValueFor(validMeasurements.nDay(), allMeasurements.nDay());

		return new DayNightDistribution(nPercent, nightPercent, dayPercent);
	}

	private long percentValueFor(long nominator, long denominator) {
		long percentValue = 0;
		// A zero denominator, such as a period with no measurements, gives 0 percent instead of
		// dividing by zero.
		if (denominator != 0) {
			final double oneHundredPercent = 100.;
			// For example, 2 valid out of 3 gives about 66.67, which MathUtil.round then reduces
			// to zero decimal places.
			double doublePercentValue = (double) nominator / denominator * oneHundredPercent;
			int decimalPlaces = 0;
			percentValue = (long) MathUtil.round(doublePercentValue, decimalPlaces);
		}
		return percentValue;
	}

	private List<BPMeasurementEvent> getValidMeasurements(List<BPMeasurementEvent> measurements) {
		return measurements.stream().filter(BPMeasurementEvent::isMeasurementValid).toList();
	}

	private List<BPMeasurementEvent> getAllMeasurements(Recording recording) {
		return recording.getEvents().stream()
				.filter(BPMeasurementEvent.class::isInstance)
				.map(BPMeasurementEvent.class::cast)
				.toList();
	}

	private DayNightDistribution createDayNightDistribution(Recording recording, List<BPMeasurementEvent> measurements) {
		long nNight = 0;

		Optional<IntervalSetting> nightInterval = getNightInterval(recording);
		// Without a night interval, nNight stays 0, so every measurement is counted as day.
		if (nightInterval.isPresent()) {
			for (BPMeasurementEvent measurement : measurements) {
				LocalDateTime timeStamp = measurement.getTimestamp();
				if (nightInterval.get().isEventInSleepInterval(timeStamp)) {
					nNight++;
				}
			}
		}

		int nTotal = measurements.size();
		// Day is whatever is not night, so nDay + nNight always equals nTotal.
		long nDay = nTotal - nNight;

		return new DayNightDistribution(nTotal, nNight, nDay);
	}

	/**
	 * Any exception from the interval lookup is logged as a warning and treated as no night
	 * interval. The report still builds, with all measurements counted as day.
	 */
	protected Optional<IntervalSetting> getNightInterval(Recording recording) {
		Optional<IntervalSetting> interval;
		try {
			IntervalSetting intervalSetting = RecordingIntervalSupport.determineFirstSleepIntervalFromRecording(recording, examSettings);
			interval = Optional.ofNullable(intervalSetting);
		} catch (Exception e) {
			LOGGER.warn("Failed to determine night interval", e);
			interval = Optional.empty();
		}
		return interval;
	}
}
