/*
 * One chart point: the event time together with its sys, dias, map and hr values.
 */
package de.fenbetia.desktopclient.core.report.jte.components.profile;

import jakarta.persistence.Embeddable;

import java.time.LocalDateTime;

@Embeddable
public record ProfilePoint(LocalDateTime time, Integer sys, Integer dia, Integer map, Integer hr) {
}
