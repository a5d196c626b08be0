/*
 * Holds the rows of the measurement table in recording event order.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import de.fenbetia.commons.ImmutableList;

import jakarta.persistence.Embeddable;

@Embeddable
public record MeasurementTable(ImmutableList<FlatRecordingEvent> events) {
}
