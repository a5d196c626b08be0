/*
 * Per-period goal with counts of measurements above and within limit.
 */
package de.fenbetia.desktopclient.core.report.jte.components.classification;

import jakarta.persistence.Embeddable;

@Embeddable
public record ClassificationCounts(int goal, int outside, int inside) {
}
