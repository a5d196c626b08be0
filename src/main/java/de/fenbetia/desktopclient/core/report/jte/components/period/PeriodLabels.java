/*
 * Holds three label strings named all, day and night, as a JPA embeddable.
 */
package de.fenbetia.desktopclient.core.report.jte.components.period;

import jakarta.persistence.Embeddable;

@Embeddable
public record PeriodLabels(String all, String day, String night) {
}
