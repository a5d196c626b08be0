/*
 * Builds deferred HTML models for a fixed set of report templates, with one factory method per
 * template. Each method wraps its arguments in a StaticJteModel. That model's lambda passes the
 * output and HTML interceptor it is given to the matching class's static render method, so no
 * markup is produced until the model itself is rendered. The shared INSTANCE holds no state. The
 * nested Singleton class exposes the same factories as static methods that forward to it, so
 * callers need no instance of their own.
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
import gg.jte.ContentType;
import gg.jte.generated.precompiled.abpm.JteReport24ABPMGenerated;
import gg.jte.generated.precompiled.abpm.Jtereport_headerGenerated;
import gg.jte.generated.precompiled.components.averagevalues.Jteaverage_values_panelGenerated;
import gg.jte.generated.precompiled.components.classification.Jteclassification_panelGenerated;
import gg.jte.generated.precompiled.components.dipping.Jtedipping_panelGenerated;
import gg.jte.generated.precompiled.components.footer.JtefooterGenerated;
import gg.jte.generated.precompiled.components.header.JteheaderGenerated;
import gg.jte.generated.precompiled.components.layout.JtedefaultGenerated;
import gg.jte.generated.precompiled.components.layout.JtetestGenerated;
import gg.jte.generated.precompiled.components.measurement.Jtemeasurement_panelGenerated;
import gg.jte.generated.precompiled.components.measurementtable.Jtemeasurement_tableGenerated;
import gg.jte.generated.precompiled.components.patientrecordinginfo.Jtepatient_recording_info_panelGenerated;
import gg.jte.generated.precompiled.components.period.Jteperiod_iconGenerated;
import gg.jte.generated.precompiled.components.profile.Jteprofile_panelGenerated;
import gg.jte.generated.precompiled.components.simpletable.Jtesimple_tableGenerated;
import gg.jte.generated.precompiled.components.summary.Jtesummary_panelGenerated;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.models.runtime.JteModel;
import gg.jte.models.runtime.StaticJteModel;

import java.util.List;

/**
 * Every Templates method is implemented with the same three parts: a render lambda, the template
 * path, and the Java package that mirrors that path's directories. A new template therefore needs
 * an interface method and an override here, with path strings that agree.
 */
public class StaticTemplates implements Templates {
	/**
	 * Created eagerly when the class initializes. Because the class has no other fields, one
	 * instance can serve every caller, although the implicit public constructor still allows more
	 * to be made.
	 */
	public static final StaticTemplates INSTANCE = new StaticTemplates();

	/**
	 * Static facade in which each method forwards its arguments unchanged to INSTANCE. Reaching
	 * INSTANCE from here forces StaticTemplates to initialize first, so INSTANCE is never null
	 * when these methods run.
	 */
	public static final class Singleton {
		public static JteModel componentsProfileProfile_panel(ProfilePanel data) {
			return INSTANCE.componentsProfileProfile_panel(data);
		}

		/**
		 * The docs list and the ReportContext are forwarded as they are, with no null check at
		 * this level.
		 */
		public static JteModel abpmReport24ABPM(List<JobReport> docs, ReportContext ctx) {
			return INSTANCE.abpmReport24ABPM(docs, ctx);
		}

		public static JteModel componentsAveragevaluesAverage_values_panel(AverageValuesPanel data) {
			return INSTANCE.componentsAveragevaluesAverage_values_panel(data);
		}

		/**
		 * Forwards table first, then periodIcons, matching the parameter order of the instance
		 * method.
		 */
		public static JteModel componentsSimpletableSimple_table(SimpleTable table, PeriodLabels periodIcons) {
			return INSTANCE.componentsSimpletableSimple_table(table, periodIcons);
		}

		public static JteModel componentsClassificationClassification_panel(ClassificationPanel data) {
			return INSTANCE.componentsClassificationClassification_panel(data);
		}

		public static JteModel componentsPatientrecordinginfoPatient_recording_info_panel(PatientRecordingInfoPanel data) {
			return INSTANCE.componentsPatientrecordinginfoPatient_recording_info_panel(data);
		}

		public static JteModel componentsDippingDipping_panel(DippingPanel data) {
			return INSTANCE.componentsDippingDipping_panel(data);
		}

		/**
		 * The model is typed Object, so the compiler checks nothing about what the test layout
		 * receives.
		 */
		public static JteModel componentsLayoutTest(Object model, Content content) {
			return INSTANCE.componentsLayoutTest(model, content);
		}

		public static JteModel componentsMeasurementMeasurement_panel(MeasurementPanel data) {
			return INSTANCE.componentsMeasurementMeasurement_panel(data);
		}

		public static JteModel componentsSummarySummary_panel(SummaryPanel data) {
			return INSTANCE.componentsSummarySummary_panel(data);
		}

		public static JteModel componentsHeaderHeader(Header data, Content content) {
			return INSTANCE.componentsHeaderHeader(data, content);
		}

		/**
		 * One of the few factories that takes plain values instead of a panel object.
		 */
		public static JteModel componentsPeriodPeriod_icon(String label, boolean night) {
			return INSTANCE.componentsPeriodPeriod_icon(label, night);
		}

		public static JteModel componentsFooterFooter(Footer data, Content content) {
			return INSTANCE.componentsFooterFooter(data, content);
		}

		/**
		 * Forwards all four arguments in their declared order; the three Content arguments share a
		 * type, so their order is all that separates them.
		 */
		public static JteModel componentsLayoutDefault(Layout data, Content content, Content headerContent, Content footerContent) {
			return INSTANCE.componentsLayoutDefault(data, content, headerContent, footerContent);
		}

		public static JteModel abpmReport_header(List<JobReport> docs) {
			return INSTANCE.abpmReport_header(docs);
		}

		public static JteModel componentsMeasurementtableMeasurement_table(MeasurementTable data) {
			return INSTANCE.componentsMeasurementtableMeasurement_table(data);
		}
	}

	/**
	 * The method name is the template path flattened: components/profile/profile_panel.jte becomes
	 * components + Profile + Profile_panel, with each directory segment capitalized and the file
	 * name kept with its underscore.
	 */
	@Override
	public JteModel componentsProfileProfile_panel(ProfilePanel data) {
		// The lambda only captures a reference to data, and render runs when the returned model is
		// rendered, not here. Any change made to the same ProfilePanel object before then shows up
		// in the output.
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// The trailing arguments give the model the template path, the package that path maps
			// to, and this render class's JTE_LINE_INFO, which ties the model to its source
			// template.
			Jteprofile_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/profile/profile_panel.jte", "gg.jte.generated.precompiled.components.profile", Jteprofile_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * Lives under abpm instead of components, so both the path and the package leave out the
	 * components segment.
	 */
	@Override
	public JteModel abpmReport24ABPM(List<JobReport> docs, ReportContext ctx) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// Both docs and ctx are captured as given; a null list or context is not rejected here
			// and only matters once rendering runs.
			JteReport24ABPMGenerated.render(jteOutput, jteHtmlInterceptor, docs, ctx);
		}, "abpm/Report24ABPM.jte", "gg.jte.generated.precompiled.abpm", JteReport24ABPMGenerated.JTE_LINE_INFO);
	}

	/**
	 * The averagevalues directory is capitalized as one word, which gives Averagevalues in the
	 * method name.
	 */
	@Override
	public JteModel componentsAveragevaluesAverage_values_panel(AverageValuesPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jteaverage_values_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/averagevalues/average_values_panel.jte", "gg.jte.generated.precompiled.components.averagevalues", Jteaverage_values_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * The only component panel whose factory takes two model objects; both are captured by
	 * reference.
	 */
	@Override
	public JteModel componentsSimpletableSimple_table(SimpleTable table, PeriodLabels periodIcons) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// render receives table, then periodIcons, the same order as this method's parameters.
			Jtesimple_tableGenerated.render(jteOutput, jteHtmlInterceptor, table, periodIcons);
		}, "components/simpletable/simple_table.jte", "gg.jte.generated.precompiled.components.simpletable", Jtesimple_tableGenerated.JTE_LINE_INFO);
	}

	/**
	 * Same pattern as the profile panel; only the render class, path and package differ.
	 */
	@Override
	public JteModel componentsClassificationClassification_panel(ClassificationPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jteclassification_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/classification/classification_panel.jte", "gg.jte.generated.precompiled.components.classification", Jteclassification_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * Both the directory patientrecordinginfo and the file name patient_recording_info_panel
	 * appear in the method name, the first capitalized as a single word.
	 */
	@Override
	public JteModel componentsPatientrecordinginfoPatient_recording_info_panel(PatientRecordingInfoPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtepatient_recording_info_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/patientrecordinginfo/patient_recording_info_panel.jte", "gg.jte.generated.precompiled.components.patientrecordinginfo", Jtepatient_recording_info_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * The path components/dipping/dipping_panel.jte maps to the package
	 * gg.jte.generated.precompiled.components.dipping, with one segment per directory.
	 */
	@Override
	public JteModel componentsDippingDipping_panel(DippingPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtedipping_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/dipping/dipping_panel.jte", "gg.jte.generated.precompiled.components.dipping", Jtedipping_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * Shares the components.layout package with the default layout, so two render classes live
	 * side by side there.
	 */
	@Override
	public JteModel componentsLayoutTest(Object model, Content content) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// model is passed on unchecked, whatever value it holds, including null.
			JtetestGenerated.render(jteOutput, jteHtmlInterceptor, model, content);
		}, "components/layout/test.jte", "gg.jte.generated.precompiled.components.layout", JtetestGenerated.JTE_LINE_INFO);
	}

	/**
	 * Separate from the measurement table factory: this template sits in components/measurement,
	 * the table in components/measurementtable.
	 */
	@Override
	public JteModel componentsMeasurementMeasurement_panel(MeasurementPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtemeasurement_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/measurement/measurement_panel.jte", "gg.jte.generated.precompiled.components.measurement", Jtemeasurement_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * Single-argument panel factory following the common pattern.
	 */
	@Override
	public JteModel componentsSummarySummary_panel(SummaryPanel data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtesummary_panelGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/summary/summary_panel.jte", "gg.jte.generated.precompiled.components.summary", Jtesummary_panelGenerated.JTE_LINE_INFO);
	}

	/**
	 * Takes a Header plus a Content argument; the Content is not rendered at this point.
	 */
	@Override
	public JteModel componentsHeaderHeader(Header data, Content content) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// data and content reach render in that order, each exactly as the caller supplied it.
			JteheaderGenerated.render(jteOutput, jteHtmlInterceptor, data, content);
		}, "components/header/header.jte", "gg.jte.generated.precompiled.components.header", JteheaderGenerated.JTE_LINE_INFO);
	}

	/**
	 * label and night are captured by value when this method runs, so later changes at the call
	 * site cannot reach the output.
	 */
	@Override
	public JteModel componentsPeriodPeriod_icon(String label, boolean night) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jteperiod_iconGenerated.render(jteOutput, jteHtmlInterceptor, label, night);
		}, "components/period/period_icon.jte", "gg.jte.generated.precompiled.components.period", Jteperiod_iconGenerated.JTE_LINE_INFO);
	}

	/**
	 * Mirrors the header factory: a typed data object plus one Content, both captured for later
	 * rendering.
	 */
	@Override
	public JteModel componentsFooterFooter(Footer data, Content content) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			JtefooterGenerated.render(jteOutput, jteHtmlInterceptor, data, content);
		}, "components/footer/footer.jte", "gg.jte.generated.precompiled.components.footer", JtefooterGenerated.JTE_LINE_INFO);
	}

	/**
	 * Takes three Content arguments of the same type, so swapping two of them at a call site still
	 * compiles but changes which slot each one fills.
	 */
	@Override
	public JteModel componentsLayoutDefault(Layout data, Content content, Content headerContent, Content footerContent) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			// Order passed on is content, headerContent, footerContent, after data.
			JtedefaultGenerated.render(jteOutput, jteHtmlInterceptor, data, content, headerContent, footerContent);
		}, "components/layout/default.jte", "gg.jte.generated.precompiled.components.layout", JtedefaultGenerated.JTE_LINE_INFO);
	}

	/**
	 * Takes only the document list, without the ReportContext that abpmReport24ABPM also receives.
	 */
	@Override
	public JteModel abpmReport_header(List<JobReport> docs) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtereport_headerGenerated.render(jteOutput, jteHtmlInterceptor, docs);
		}, "abpm/report_header.jte", "gg.jte.generated.precompiled.abpm", Jtereport_headerGenerated.JTE_LINE_INFO);
	}

	/**
	 * Last factory in the set; path and package both follow the components/measurementtable
	 * directory.
	 */
	@Override
	public JteModel componentsMeasurementtableMeasurement_table(MeasurementTable data) {
		return new StaticJteModel<HtmlTemplateOutput>(ContentType.Html, (jteOutput, jteHtmlInterceptor) -> {
			Jtemeasurement_tableGenerated.render(jteOutput, jteHtmlInterceptor, data);
		}, "components/measurementtable/measurement_table.jte", "gg.jte.generated.precompiled.components.measurementtable", Jtemeasurement_tableGenerated.JTE_LINE_INFO);
	}
}
