/*
 * Builds the measurement panel from a job's recording. A DayNightDistributionProvider, configured
 * with the job's ABPM exam settings, yields total counts, valid counts and then valid percentages
 * computed from those two. Each distribution is laid out by period, while the panel needs counts
 * by period. So counts() is called once per period with a getter, pairing the total, valid and
 * percent values for that period.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurement;

import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.function.ToLongFunction;

import org.mapstruct.Mapper;
import org.mapstruct.Named;

import static de.fenbetia.desktopclient.core.util.I18n.$;

@Mapper
public interface MeasurementPanelMapper {

	@Named("measurementPanel")
	default MeasurementPanel toReport(Job job) {
		Recording recording = job.getRecording();
		// Requires the job's exam settings to be AbpmExamSettings; any other type fails the cast.
		DayNightDistributionProvider distributionProvider = new DayNightDistributionProvider((AbpmExamSettings) job.getExamSettings());
		DayNightDistribution totalAmount = distributionProvider.getTotalDayNightDistribution(recording);
		DayNightDistribution validAmount = distributionProvider.getValidDayNightDistribution(recording);
		// Must run after both counts exist, since the percentages are valid divided by total per
		// period.
		DayNightDistribution validRatio = distributionProvider.getPercentDayNightDistribution(validAmount, totalAmount);

		return new MeasurementPanel(
				new PeriodLabels(
						$("All"),
						$("Day"),
						$("Night")
				),
				$("Total"),
				$("Valid"),
				$("Valid %"),
				$("%"),
				counts(totalAmount, validAmount, validRatio, DayNightDistribution::nTotal),
				counts(totalAmount, validAmount, validRatio, DayNightDistribution::nDay),
				counts(totalAmount, validAmount, validRatio, DayNightDistribution::nNight)
		);
	}

	private MeasurementCounts counts(DayNightDistribution totalAmount, DayNightDistribution validAmount, DayNightDistribution validRatio,
									 ToLongFunction<DayNightDistribution> valueGetter) {
		// Argument order matches MeasurementCounts(total, valid, validPercent).
		return new MeasurementCounts(
				valueGetter.applyAsLong(totalAmount),
				valueGetter.applyAsLong(validAmount),
				valueGetter.applyAsLong(validRatio));
	}
}
