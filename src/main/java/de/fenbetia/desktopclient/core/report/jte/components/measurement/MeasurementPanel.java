/*
 * Turns measurement counts for the all, day and night periods into a table. It has one header row
 * of period labels and three value rows. Each row reads one MeasurementCounts field for each
 * period and appends a unit, and only the percent row has a non-empty unit.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurement;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleCell;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleRow;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable;

import jakarta.persistence.Embeddable;

import java.util.function.ToLongFunction;

@Embeddable
public record MeasurementPanel(
		PeriodLabels periods,
		String totalLabel,
		String validLabel,
		String validPercentLabel,
		String percentUnit,
		MeasurementCounts all, MeasurementCounts day, MeasurementCounts night
) {

	public SimpleTable table() {
		ImmutableList<SimpleRow> head = ImmutableList.of(SimpleRow.of(
				SimpleCell.of("", null, null),
				SimpleCell.of(periods.all(), null, null),
				SimpleCell.of(periods.day(), null, null),
				SimpleCell.of(periods.night(), null, null)
		));

		ImmutableList<SimpleRow> rows = ImmutableList.of(
				row(totalLabel, "", MeasurementCounts::total),
				row(validLabel, "", MeasurementCounts::valid),
				row(validPercentLabel, percentUnit, MeasurementCounts::validPercent)
		);

		return new SimpleTable(head, rows);
	}

	private SimpleRow row(String label, String unit, ToLongFunction<MeasurementCounts> value) {
		// Column order all, day, night must match the header cells. A valid percent of 90 with
		// unit "%" is shown as "90%".
		return SimpleRow.of(label,
				value.applyAsLong(all) + unit,
				value.applyAsLong(day) + unit,
				value.applyAsLong(night) + unit);
	}

}
