/*
 * Holds the eight report panels computed for one ABPM job, one record component per panel, in the
 * order JobReportMapperImpl passes them to the constructor.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanel;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanel;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanel;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanel;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTable;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanel;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanel;
import de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel;

import jakarta.persistence.Embeddable;

/**
 * Marked as a JPA embeddable, so the panels can be stored as part of an owning entity.
 */
@Embeddable
public record JobReportView(
        PatientRecordingInfoPanel patientRecordingInfoPanel,
        ClassificationPanel classificationPanel,
        ProfilePanel profile,
        MeasurementPanel measurementPanel,
        DippingPanel dippingPanel,
        AverageValuesPanel averageValuesPanel,
        MeasurementTable measurementTable,
        SummaryPanel summaryPanel
) {

}
