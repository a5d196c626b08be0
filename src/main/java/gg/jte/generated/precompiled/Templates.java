/*
 * Declares one factory per report template, each returning a JteModel built from that template's
 * typed parameters. The @JteView annotation on each method names the template file the method
 * stands for. StaticTemplates supplies the implementation, so callers can depend on this interface
 * instead of the concrete class.
 */
package gg.jte.generated.precompiled;

import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.jte.abpm.JobReport;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanel;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanel;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanel;
import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.report.jte.components.header.Header;
import de.fenbetia.desktopclient.core.report.jte.components.layout.Layout;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanel;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTable;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanel;
import de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanel;
import de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable;
import de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel;

import gg.jte.Content;
import gg.jte.models.runtime.JteModel;
import gg.jte.models.runtime.JteView;

import java.util.List;

/**
 * Every method here needs an override in StaticTemplates whose path string equals this
 * annotation's value.
 */
public interface Templates {
	@JteView("components/profile/profile_panel.jte")
	JteModel componentsProfileProfile_panel(ProfilePanel data);

	/**
	 * Report-level entry under abpm, taking the job reports together with a context.
	 */
	@JteView("abpm/Report24ABPM.jte")
	JteModel abpmReport24ABPM(List<JobReport> docs, ReportContext ctx);

	@JteView("components/averagevalues/average_values_panel.jte")
	JteModel componentsAveragevaluesAverage_values_panel(AverageValuesPanel data);

	/**
	 * The two parameters arrive in this order at the implementation's render call.
	 */
	@JteView("components/simpletable/simple_table.jte")
	JteModel componentsSimpletableSimple_table(SimpleTable table, PeriodLabels periodIcons);

	@JteView("components/classification/classification_panel.jte")
	JteModel componentsClassificationClassification_panel(ClassificationPanel data);

	@JteView("components/patientrecordinginfo/patient_recording_info_panel.jte")
	JteModel componentsPatientrecordinginfoPatient_recording_info_panel(PatientRecordingInfoPanel data);

	@JteView("components/dipping/dipping_panel.jte")
	JteModel componentsDippingDipping_panel(DippingPanel data);

	/**
	 * The parameter is typed Object, so implementations accept any model value.
	 */
	@JteView("components/layout/test.jte")
	JteModel componentsLayoutTest(Object model, Content content);

	@JteView("components/measurement/measurement_panel.jte")
	JteModel componentsMeasurementMeasurement_panel(MeasurementPanel data);

	@JteView("components/summary/summary_panel.jte")
	JteModel componentsSummarySummary_panel(SummaryPanel data);

	@JteView("components/header/header.jte")
	JteModel componentsHeaderHeader(Header data, Content content);

	/**
	 * Takes plain values instead of a panel object.
	 */
	@JteView("components/period/period_icon.jte")
	JteModel componentsPeriodPeriod_icon(String label, boolean night);

	@JteView("components/footer/footer.jte")
	JteModel componentsFooterFooter(Footer data, Content content);

	/**
	 * Three Content parameters of one type; argument position alone decides which slot each fills.
	 */
	@JteView("components/layout/default.jte")
	JteModel componentsLayoutDefault(Layout data, Content content, Content headerContent, Content footerContent);

	/**
	 * Shares the abpm directory with Report24ABPM but takes no context.
	 */
	@JteView("abpm/report_header.jte")
	JteModel abpmReport_header(List<JobReport> docs);

	/**
	 * The method name flattens the path components/measurementtable/measurement_table.jte.
	 */
	@JteView("components/measurementtable/measurement_table.jte")
	JteModel componentsMeasurementtableMeasurement_table(MeasurementTable data);
}
