/*
 * One limit-line vertex: x is LocalDateTime.toString() text, and y is the limit value, which may
 * be null.
 */
package de.fenbetia.desktopclient.core.report.jte.components.profile;

import jakarta.persistence.Embeddable;

@Embeddable
public record ProfileLimitPoint(String x, Integer y) {

}
