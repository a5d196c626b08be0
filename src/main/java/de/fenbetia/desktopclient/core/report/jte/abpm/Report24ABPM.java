/*
 * Binds the ABPM template and JobReportMapper into a JteReport. It names the resulting file from
 * the patient, the date of the first recording event and the device serial number.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportFilenameProvider;
import de.fenbetia.desktopclient.core.report.jte.JteReport;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.patient.PatientData;

import java.time.DateTimeException;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Report24ABPM extends JteReport<Job> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Report24ABPM.class);

    public Report24ABPM() {
        // The template path resolves against the jte root; docs are Jobs mapped to JobReport.
        super("abpm/Report24ABPM.jte", Job.class, JobReport.class, JobReportMapper.class);
    }

    /**
     * @param context A report context for a given report in the report service system. Must contain exactly the job this report was generated for as doc.
     * @return A filename for the report, assuming that the report is for single patient details.
     */
    @Override
    public String getFilename(ReportContext<Job> context) {
        // The cast holds because JobReportMapper produces JobReport; a null job maps to a null
        // model, which falls back to "Report".
        JobReport model = (JobReport) context.getDocs().getFirst();
        if (model == null) {
            return super.getFilename(context);
        }
        Recording recording = model.getRecording();
        PatientData patientData = model.getPatientData();

        StringBuilder sb = new StringBuilder();
        sb.append(ReportFilenameProvider.get(patientData));

        // With no events, getFirst throws NoSuchElementException and the date part becomes
        // "UNKNOWN_", giving patient part + "UNKNOWN_" + serial part.
        try {
            List<RecordingEvent> events = recording.getEvents();
            sb.append(ReportFilenameProvider.get(events.getFirst().getTimestamp()));
            sb.append("_");
        } catch (DateTimeException | NoSuchElementException e) {
            LOGGER.info("Date of first event could not be found, using UNKNOWN in filename", e);
            sb.append("UNKNOWN_");
        }
        sb.append(ReportFilenameProvider.getSerialNumber(recording.getDevice()));

        // Without a format the name has no extension.
        if (context.getFormat() != null) {
            sb.append(".").append(context.getFormat().getFileExtension());
        }
        return sb.toString();
    }

}
