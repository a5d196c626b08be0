/*
 * Checks one job against the client configuration and reports its issues. All issues a validator
 * reports share its group, so a new run replaces the group's previous issues of that job.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;

import java.util.List;
import java.util.Optional;

public interface IJobValidator {

    /** The issue group key of every issue this validator reports. */
    String group();

    /** @return the job's current issues of this group, or empty when there are none */
    Optional<List<JobIssue>> validate(Job job, ClientConfiguration clientConfiguration);
}
