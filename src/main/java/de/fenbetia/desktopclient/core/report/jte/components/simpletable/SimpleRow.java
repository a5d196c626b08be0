/*
 * One table row: its cells in column order and an optional CSS class for the row itself.
 */
package de.fenbetia.desktopclient.core.report.jte.components.simpletable;

import de.fenbetia.commons.ImmutableList;

import java.util.Arrays;

public record SimpleRow(ImmutableList<SimpleCell> cells, String cssClass) {

    public static SimpleRow of(SimpleCell... cells) {
        return new SimpleRow(ImmutableList.of(cells), null);
    }

    /**
     * Each text becomes a plain cell without class or colspan.
     */
    public static SimpleRow of(String... contents) {
        return of(Arrays.stream(contents).map(SimpleCell::of).toArray(SimpleCell[]::new));
    }
}
