/*
 * Total, valid and valid-percent counts for one period.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurement;

import jakarta.persistence.Embeddable;

@Embeddable
public record MeasurementCounts(long total, long valid, long validPercent) {
}
