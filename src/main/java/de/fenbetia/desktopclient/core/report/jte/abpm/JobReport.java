/*
 * A Job copy that also carries its mapped report view, built through a Lombok builder that
 * includes the Job fields.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.report.ReportModel;
import de.fenbetia.desktopclient.model.job.Job;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class JobReport extends Job implements ReportModel<Job> {

    public JobReportView view;

}
