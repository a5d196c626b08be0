/*
 * SharedAction carrying a JobListSectionConfiguration in a public mutable field. The field is null
 * when the no-arg constructor is used.
 */
package de.fenbetia.desktopclient.configuration.actions;

import de.fenbetia.desktopclient.model.configuration.JobListSectionConfiguration;
import de.fenbetia.rx.models.SharedAction;

public class JobListUpdateConfigurationAction extends SharedAction {

    public JobListSectionConfiguration jobListSectionConfiguration;

    public JobListUpdateConfigurationAction() {
    }

    public JobListUpdateConfigurationAction(JobListSectionConfiguration jobListSectionConfiguration) {
        this.jobListSectionConfiguration = jobListSectionConfiguration;
    }
}
