/*
 * The findings summary shown in the report below the profile.
 */
package de.fenbetia.desktopclient.core.report.jte.components.summary;

import jakarta.persistence.Embeddable;

@Embeddable
public record SummaryPanel(String text) {
}
