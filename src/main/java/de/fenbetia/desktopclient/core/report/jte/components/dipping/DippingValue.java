/*
 * One dipping value, for systole or diastole, as shown in the report.
 */
package de.fenbetia.desktopclient.core.report.jte.components.dipping;

import jakarta.persistence.Embeddable;

@Embeddable
public record DippingValue(String label, String tableLabel, String percent, DippingCategory category, String categoryLabel) {

	String tableContent() {
		// For example, "12.3" with label "Normal" gives "12.3 (Normal)".
		return category == null ? percent : percent + " (%s)".formatted(categoryLabel);
	}
}
