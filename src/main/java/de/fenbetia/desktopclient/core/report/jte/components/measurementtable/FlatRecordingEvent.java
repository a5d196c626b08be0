/*
 * One row of the measurement table: formatted date and time, blood pressure values that stay null
 * for non-measurement events, a comment, and flags for night, limits and validity.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

import jakarta.persistence.Embeddable;

import lombok.Builder;

@Embeddable
@Builder(toBuilder = true)
public record FlatRecordingEvent(Integer eventIndex, Integer activeMeasurementIndex, String date, String time,
                                 Integer sys, Integer dia, Integer map, Integer hr,
                                 Integer pp, String comment, boolean night,
                                 boolean sysAboveLimit, boolean diaAboveLimit, boolean measurementValid) {

}
