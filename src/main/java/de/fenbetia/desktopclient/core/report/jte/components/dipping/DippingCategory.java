/*
 * Mirrors BPLimitProvider's dipping classification as a report-local enum, translated value by
 * value through of(), so reports avoid the library type.
 */
package de.fenbetia.desktopclient.core.report.jte.components.dipping;

import de.fenbetia.bplimits.BPLimitProvider;

public enum DippingCategory {
	/** format: off */
			NORMAL,
			NON,
			INVERSE,
			EXTREME;
	/** format: on */

	static DippingCategory of(BPLimitProvider.DippingClassification dippingClassification) {
		// Exhaustive switch with no default, so a new library constant stops compilation until it
		// gets a mapping here.
		return switch (dippingClassification) {
			case NORMAL -> NORMAL;
			case NON -> NON;
			case INVERSE -> INVERSE;
			case EXTREME -> EXTREME;
		};
	}
}
