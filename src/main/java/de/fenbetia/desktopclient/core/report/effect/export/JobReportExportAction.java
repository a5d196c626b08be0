/*
 * Action naming a job whose stored report the export effect copies into the configured report
 * export folder.
 */
package de.fenbetia.desktopclient.core.report.effect.export;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.EntityAwareAction;

public class JobReportExportAction extends EntityAwareAction<Job> {

    public JobReportExportAction() {
    }

    public JobReportExportAction(final Job job) {
        super(job);
    }

}
