/*
 * Builds the summary panel from the job's findings summary. Without findings or with a blank
 * summary there is no panel, and the template leaves the section out.
 */
package de.fenbetia.desktopclient.core.report.jte.components.summary;

import de.fenbetia.desktopclient.model.job.Job;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Named;

@Mapper
public interface SummaryPanelMapper {

    @Named("summaryPanel")
    default SummaryPanel toReport(Job job) {
        String summary = job.getFindings() == null ? null : job.getFindings().getSummary();
        return StringUtils.isBlank(summary) ? null : new SummaryPanel(summary);
    }
}
