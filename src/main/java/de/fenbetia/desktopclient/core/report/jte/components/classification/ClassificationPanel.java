package de.fenbetia.desktopclient.core.report.jte.components.classification;

import jakarta.persistence.Embeddable;

/**
 * Data panel for the classification in a report.
 */
@Embeddable
public record ClassificationPanel(ClassificationSeries sys,
                                  ClassificationSeries dia) {
}
