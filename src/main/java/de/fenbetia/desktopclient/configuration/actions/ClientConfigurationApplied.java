/*
 * Type for actions that expose an applied ClientConfiguration through getEntity.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.models.IAction;

public interface ClientConfigurationApplied extends IAction {

    ClientConfiguration getEntity();
}
