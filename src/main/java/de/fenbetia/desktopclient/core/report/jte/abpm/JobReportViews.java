/*
 * Builds a report view for a single job on demand, outside the full report pipeline.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.Optional;

import org.mapstruct.factory.Mappers;

public final class JobReportViews {

    private JobReportViews() {
    }

    public static Optional<JobReportView> of(final Job job) {

        // Only ABPM jobs with a recording and ABPM exam settings are mapped; any other job gives
        // an empty Optional. The job must not be null.
        if (job.getType() == JobType.ABPM && job.getRecording() != null && job.getExamSettings() instanceof AbpmExamSettings) {
            return Optional.of(Mappers.getMapper(JobReportMapper.class).toView(job));
        }
        return Optional.empty();
    }
}
