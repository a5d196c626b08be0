/*
 * SharedAction holding a TableSortConfiguration in a public field that can be reassigned after
 * construction.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.TableSortConfiguration;
import de.fenbetia.rx.models.SharedAction;

public class TableSortConfigurationUpdateAction extends SharedAction {

    public TableSortConfiguration tableSortConfiguration;

    public TableSortConfigurationUpdateAction() {
    }

    public TableSortConfigurationUpdateAction(TableSortConfiguration tableSortConfiguration) {
        this.tableSortConfiguration = tableSortConfiguration;
    }

}
