/*
 * A table for the simple table template: header rows rendered as th cells, body rows as td cells.
 */
package de.fenbetia.desktopclient.core.report.jte.components.simpletable;

import de.fenbetia.commons.ImmutableList;

public record SimpleTable(ImmutableList<SimpleRow> head, ImmutableList<SimpleRow> rows) {
}
