/*
 * Profile chart data: first and last timestamps as text, measurement points, sleep intervals and
 * stepwise systolic and diastolic limit lines. With no valid events the dates are null and the
 * lists are empty.
 */
package de.fenbetia.desktopclient.core.report.jte.components.profile;

import de.fenbetia.commons.ImmutableList;

import jakarta.persistence.Embeddable;

@Embeddable
public record ProfilePanel(String startDate,
                           String endDate,
                           ImmutableList<ProfilePoint> points,
                           ImmutableList<ProfileNight> nights,
                           ImmutableList<ProfileLimitPoint> limitSys,
                           ImmutableList<ProfileLimitPoint> limitDia) {
}
