/*
 * Holds the dipping result for systole and diastole and turns it into a headerless two-row table
 * of label and content.
 */
package de.fenbetia.desktopclient.core.report.jte.components.dipping;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleRow;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable;

import jakarta.persistence.Embeddable;

@Embeddable
public record DippingPanel(String percentUnit, DippingValue systole, DippingValue diastole) {

	public SimpleTable table() {
		// The empty first list gives the table no header rows.
		return new SimpleTable(ImmutableList.of(), ImmutableList.of(
				SimpleRow.of(systole.tableLabel(), systole.tableContent()),
				SimpleRow.of(diastole.tableLabel(), diastole.tableContent())
		));
	}

}
