/*
 * Builds the report's dipping panel from a job. The recording and the ABPM exam settings go to a
 * new BPLimitService, whose optional result carries averaged differences and classifications for
 * both systole and diastole. When a result exists, panelFor turns each pair into a DippingValue
 * with a one-decimal percent, a category and a translated label. Otherwise both values get a "-"
 * placeholder with no category. All visible text goes through I18n.
 */
package de.fenbetia.desktopclient.core.report.jte.components.dipping;

import de.fenbetia.bplimits.BPLimitProvider;
import de.fenbetia.desktopclient.core.bplimits.BPLimitService;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.Optional;

import org.mapstruct.Mapper;
import org.mapstruct.Named;

import static de.fenbetia.desktopclient.core.util.I18n.$;

@Mapper
public interface DippingPanelMapper {

	@Named("dippingPanel")
	default DippingPanel toReport(Job job) {
		BPLimitService bpLimitService = new BPLimitService();
		Optional<BPLimitService.DippingClassificationRepresentation> optionalDippingResult = bpLimitService.determineSystoleDippingClassification(job.getRecording(),
				(AbpmExamSettings) job.getExamSettings());
		return optionalDippingResult.map(this::panelFor).orElseGet(() -> new DippingPanel(
				$("%"),
				notDetermined($("Systole"), $("Systole %")),
				notDetermined($("Diastole"), $("Diastole %"))
		));
	}

	private DippingPanel panelFor(BPLimitService.DippingClassificationRepresentation dippingResult) {
		return new DippingPanel(
				$("%"),
				valueFor($("Systole"), $("Systole %"), dippingResult.systoleAverageDiff(), dippingResult.systoleClassification()),
				valueFor($("Diastole"), $("Diastole %"), dippingResult.diastoleAverageDiff(), dippingResult.diastoleClassification())
		);
	}

	private DippingValue valueFor(String label, String tableLabel, double value, BPLimitProvider.DippingClassification classification) {
		return new DippingValue(
				label,
				tableLabel,
				"%.1f".formatted(value),
				DippingCategory.of(classification),
				getClassificationLabel(classification)
		);
	}

	private DippingValue notDetermined(String label, String tableLabel) {
		// The null category makes DippingValue.tableContent show only the placeholder, without a
		// label in brackets.
		return new DippingValue(label, tableLabel, $("-"), null, null);
	}

	private String getClassificationLabel(BPLimitProvider.DippingClassification classification) {
		return switch (classification) {
			case NORMAL -> $("Normal");
			case INVERSE -> $("Inverse dipping");
			case EXTREME -> $("Extreme dipping");
			case NON -> $("Non-dipper");
		};
	}
}
