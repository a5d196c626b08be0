/*
 * One table row: a label, a unit and per-period value-goal pairs.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

import jakarta.persistence.Embeddable;

@Embeddable
public record AverageValuesRow(String label, String unit, PeriodAverage all, PeriodAverage day, PeriodAverage night) {
}
