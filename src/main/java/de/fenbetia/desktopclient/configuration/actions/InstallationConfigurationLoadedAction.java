/*
 * SharedAction carrying an InstallationConfiguration in a private field. The field is set only
 * through the constructor and read only through the getter; the no-arg constructor leaves it null.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.InstallationConfiguration;
import de.fenbetia.rx.models.SharedAction;

public class InstallationConfigurationLoadedAction extends SharedAction {

    private InstallationConfiguration installationConfiguration;

    public InstallationConfigurationLoadedAction() {
    }

    public InstallationConfigurationLoadedAction(InstallationConfiguration installationConfiguration) {
        this.installationConfiguration = installationConfiguration;
    }

    public InstallationConfiguration getInstallationConfiguration() {
        return installationConfiguration;
    }
}
