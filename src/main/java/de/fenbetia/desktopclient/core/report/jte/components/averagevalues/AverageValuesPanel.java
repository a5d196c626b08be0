/*
 * Renders the averages panel as a table with a two-row header that names the three periods and the
 * value and goal columns, followed by one body row per AverageValuesRow in list order. Body cells
 * come from each row's three PeriodAverage parts. A missing value shows a dash and a missing goal
 * shows the panel's placeholder. Values at or over their goal get an extra style class.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleCell;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleRow;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable;

import jakarta.persistence.Embeddable;

import java.util.stream.Stream;

/**
 * Data panel for the averages table in a report.
 */
@Embeddable
public record AverageValuesPanel(PeriodLabels periods,
                                 String valueLabel,
                                 String goalLabel,
                                 String placeholder,
                                 ImmutableList<AverageValuesRow> rows) {

    /**
     * The class constants carry leading and trailing spaces so they can be concatenated directly,
     * e.g. a value at or above its goal gets " value  above-limit ".
     */
    static final String ABOVE_LIMIT_CLASS = " above-limit ";
    static final String DEFAULT_VALUE_CLASS = " value ";
    static final String DEFAULT_GOAL_CLASS = " center ";

    /**
     * Builds the averages table with a two-row header.
     */
    public SimpleTable table() {
        ImmutableList<SimpleRow> head = ImmutableList.of(
                SimpleRow.of(
                        SimpleCell.of("", "", 2),
                        SimpleCell.of(periods.all(), "center", 2),
                        SimpleCell.of(periods.day(), "center", 2),
                        SimpleCell.of(periods.night(), "center", 2)
                ),
                SimpleRow.of(
                        SimpleCell.of("", null, 2),
                        SimpleCell.of(valueLabel, "center", null),
                        SimpleCell.of(goalLabel, "center", null),
                        SimpleCell.of(valueLabel, "center", null),
                        SimpleCell.of(goalLabel, "center", null),
                        SimpleCell.of(valueLabel, "center", null),
                        SimpleCell.of(goalLabel, "center", null)

                )
        );

        return new SimpleTable(head, ImmutableList.copyOf(rows.stream().map(this::tableRow).toList()));
    }

    private SimpleRow tableRow(AverageValuesRow row) {
        // Builds eight cells: label, unit, then a value cell and a goal cell for all, day and
        // night in that order, matching the period order of the header.
        return SimpleRow.of(
                Stream.concat(
                        Stream.of(SimpleCell.of(row.label()), SimpleCell.of(row.unit(), "unit")),
                        Stream.of(row.all(), row.day(), row.night()).flatMap(
                                p -> Stream.of(valueCell(p), goalCell(p))
                        )
                ).toArray(SimpleCell[]::new)
        );
    }

    private static SimpleCell valueCell(PeriodAverage average) {
        // A missing average shows "-" with only the plain value class, so it is never marked above
        // the limit.
        if (average.value() == null) return SimpleCell.of("-", DEFAULT_VALUE_CLASS);
        return SimpleCell.of(average.value().toString(), DEFAULT_VALUE_CLASS + (average.aboveGoal() ? ABOVE_LIMIT_CLASS : ""));
    }

    private SimpleCell goalCell(PeriodAverage average) {
        // Goals are shown as an upper bound, e.g. goal 135 becomes "<135". A null goal, as for MAP
        // or heart rate, falls back to the placeholder.
        return SimpleCell.of(average.goal() != null ? "<" + average.goal() : placeholder, DEFAULT_GOAL_CLASS);
    }
}
