/*
 * Counts for one pressure component, split into day and night.
 */
package de.fenbetia.desktopclient.core.report.jte.components.classification;

import jakarta.persistence.Embeddable;

@Embeddable
public record ClassificationSeries(ClassificationCounts day, ClassificationCounts night) {
}
