/*
 * Pairs a display label with its formatted value as a JPA embeddable.
 */
package de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo;

import jakarta.persistence.Embeddable;

@Embeddable
public record LabeledValue(String label, String value) {
}
