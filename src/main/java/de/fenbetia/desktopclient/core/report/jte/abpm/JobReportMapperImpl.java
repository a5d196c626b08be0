/*
 * Implements the Job-to-report mapping. toReport copies every Job property into a JobReport
 * builder and attaches a view, and toView builds that view by handing the same Job to eight panel
 * mappers in turn. A null Job yields null from both methods, and JteReport passes that through as
 * a null element of its doc list.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanel;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanel;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanel;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanel;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTable;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTableMapper;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanel;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanel;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel;
import de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanelMapper;
import de.fenbetia.desktopclient.model.job.Job;

import org.mapstruct.factory.Mappers;

public class JobReportMapperImpl implements JobReportMapper {

    /**
     * Each panel mapper implementation is looked up once, when this mapper is created, and reused
     * for every job.
     */
    private final PatientRecordingInfoPanelMapper patientRecordingInfoPanelMapper = Mappers.getMapper( PatientRecordingInfoPanelMapper.class );
    private final ClassificationPanelMapper classificationPanelMapper = Mappers.getMapper( ClassificationPanelMapper.class );
    private final ProfilePanelMapper profilePanelMapper = Mappers.getMapper( ProfilePanelMapper.class );
    private final MeasurementPanelMapper measurementPanelMapper = Mappers.getMapper( MeasurementPanelMapper.class );
    private final DippingPanelMapper dippingPanelMapper = Mappers.getMapper( DippingPanelMapper.class );
    private final AverageValuesPanelMapper averageValuesPanelMapper = Mappers.getMapper( AverageValuesPanelMapper.class );
    private final MeasurementTableMapper measurementTableMapper = Mappers.getMapper( MeasurementTableMapper.class );
    private final SummaryPanelMapper summaryPanelMapper = Mappers.getMapper( SummaryPanelMapper.class );

    @Override
    public JobReportView toView(Job job) {
        // A null job returns before any panel mapper runs; Report24ABPM.getFilename checks for the
        // resulting null model.
        if ( job == null ) {
            return null;
        }

        // Locals start as null and are each assigned once below; a panel mapper that returns null
        // leaves that panel null in the view.
        PatientRecordingInfoPanel patientRecordingInfoPanel = null;
        ClassificationPanel classificationPanel = null;
        ProfilePanel profile = null;
        MeasurementPanel measurementPanel = null;
        DippingPanel dippingPanel = null;
        AverageValuesPanel averageValuesPanel = null;
        MeasurementTable measurementTable = null;
        SummaryPanel summaryPanel = null;

        // Every panel mapper gets the full Job and nothing else, so no panel depends on another
        // panel's result and the call order carries no data.
        patientRecordingInfoPanel = patientRecordingInfoPanelMapper.toReport( job );
        classificationPanel = classificationPanelMapper.toReport( job );
        profile = profilePanelMapper.toReport( job );
        measurementPanel = measurementPanelMapper.toReport( job );
        dippingPanel = dippingPanelMapper.toReport( job );
        averageValuesPanel = averageValuesPanelMapper.toReport( job );
        measurementTable = measurementTableMapper.toReport( job );
        summaryPanel = summaryPanelMapper.toReport( job );

        // Arguments follow JobReportView's component order: patient info, classification, profile,
        // measurement, dipping, averages, table, summary.
        JobReportView jobReportView = new JobReportView( patientRecordingInfoPanel, classificationPanel, profile, measurementPanel, dippingPanel, averageValuesPanel, measurementTable, summaryPanel );

        return jobReportView;
    }

    @Override
    public JobReport toReport(Job job) {
        if ( job == null ) {
            return null;
        }

        // The Lombok SuperBuilder carries two type parameters, for its result and its own type,
        // left as wildcards here.
        JobReport.JobReportBuilder<?, ?> jobReport = JobReport.builder();

        // The view is built first through toView, so the report and its view come from the same
        // job instance.
        jobReport.view( toView( job ) );
        // Each Job property is handed to the builder exactly as its getter returns it, with no
        // conversion.
        jobReport.id( job.getId() );
        jobReport.responsibleInstallationId( job.getResponsibleInstallationId() );
        jobReport.createdBy( job.getCreatedBy() );
        jobReport.createdAt( job.getCreatedAt() );
        jobReport.jobSource( job.getJobSource() );
        jobReport.type( job.getType() );
        jobReport.stage( job.getStage() );
        jobReport.integration( job.getIntegration() );
        jobReport.hxhAiAnalysis( job.getHxhAiAnalysis() );
        jobReport.scheduledFor( job.getScheduledFor() );
        jobReport.patientData( job.getPatientData() );
        jobReport.jobStageChangedAt( job.getJobStageChangedAt() );
        jobReport.sentToDeviceDate( job.getSentToDeviceDate() );
        jobReport.examSettings( job.getExamSettings() );
        jobReport.findings( job.getFindings() );
        jobReport.preparedDevice( job.getPreparedDevice() );
        jobReport.recording( job.getRecording() );
        jobReport.recordingReadOutBy( job.getRecordingReadOutBy() );
        jobReport.hidden( job.isHidden() );
        jobReport.reportBlobFileReference( job.getReportBlobFileReference() );

        // build yields a new JobReport; the source job is only read.
        return jobReport.build();
    }
}
