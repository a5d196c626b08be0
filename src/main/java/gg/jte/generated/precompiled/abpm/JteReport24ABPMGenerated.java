/*
 * Renders the 24-hour ABPM report page for a list of JobReport objects by handing three pieces to
 * the default layout component: a body with one block of panels per report, a header from the
 * report header component, and a footer built by AbpmFooter.of(docs). Body and header are
 * HtmlContent callbacks, so their markup is written only when the layout calls writeTo on them,
 * into the output it passes in. When the body is written, every panel reads from doc.view, so each
 * JobReport needs a non-null view. renderMap unpacks the same arguments from a parameter map and
 * delegates to render.
 */
package gg.jte.generated.precompiled.abpm;

import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.jte.abpm.JobReport;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class JteReport24ABPMGenerated {
	public static final String JTE_NAME = "abpm/Report24ABPM.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,6,6,6,6,6,9,9,13,13,15,15,20,20,23,23,26,26,31,31,36,36,39,39,40,40,41,41,44,44,48,48,48,48,52,52,52,52,52,52,54,54,55,55,55,55,55,55,55,56,56,56,6,7,7,7,7};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<JobReport> docs, ReportContext ctx) {
		jteOutput.writeContent("\n");
		// The layout receives ctx.getLayout(), which is called before any body or header content
		// runs, so ctx must be non-null even for an empty docs list.
		gg.jte.generated.precompiled.components.layout.JtedefaultGenerated.render(jteOutput, jteHtmlInterceptor, ctx.getLayout(), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n\n  ");
				
                // Each report gets its own full block, including its own script and stylesheet
                // tags; an empty docs list leaves the body as whitespace only.
                for (JobReport doc : docs) {
            
				jteOutput.writeContent("\n    <script src=\"/assets/js/plotly-3.0.1.min.js\"></script>\n    <link rel=\"stylesheet\" href=\"/abpm/Report24ABPM.css\"/>\n    <div class=\"overview\">\n      <div class=\"overview-left\">\n        ");
				gg.jte.generated.precompiled.components.averagevalues.Jteaverage_values_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.averageValuesPanel());
				jteOutput.writeContent("\n        <div class=\"overview-counts\">\n          <div class=\"measurement-panel\">\n            ");
				gg.jte.generated.precompiled.components.measurement.Jtemeasurement_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.measurementPanel());
				jteOutput.writeContent("\n          </div>\n          <div class=\"dipping-panel\">\n            ");
				gg.jte.generated.precompiled.components.dipping.Jtedipping_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.dippingPanel());
				jteOutput.writeContent("\n          </div>\n        </div>\n      </div>\n      <div class=\"overview-right\">\n        ");
				gg.jte.generated.precompiled.components.classification.Jteclassification_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.classificationPanel());
				jteOutput.writeContent("\n      </div>\n    </div>\n\n    <div class=\"profile\">\n      ");
				gg.jte.generated.precompiled.components.profile.Jteprofile_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.profile());
				jteOutput.writeContent("\n    </div>\n\n    ");
				// The summary panel is optional: when summaryPanel() returns null, nothing is
				// written between the profile and the measurement table.
				if (doc.view.summaryPanel() != null) {
					jteOutput.writeContent("\n      ");
					gg.jte.generated.precompiled.components.summary.Jtesummary_panelGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.summaryPanel());
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"measurement-table\">\n      ");
				gg.jte.generated.precompiled.components.measurementtable.Jtemeasurement_tableGenerated.render(jteOutput, jteHtmlInterceptor, doc.view.measurementTable());
				jteOutput.writeContent("\n    </div>\n\n    <div class=\"disclaimer\">\n      <b>");
				// Setting the context before writeUserContent lets the output escape the
				// translated text for the element it lands in, so the disclaimer is written as
				// text, not markup.
				jteOutput.setContext("b", null);
				jteOutput.writeUserContent(I18n.$("Disclaimer:"));
				jteOutput.writeContent("</b> ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(I18n.$("The values, highlights and summaries presented in this report are based exclusively on the data provided by the respective measuring device. The software FLOW is not a medical device and does not perform any medical interpretation, diagnosis, or therapeutic recommendation. Medical evaluation and any resulting therapeutic decision are the sole responsibility of the treating physician."));
				jteOutput.writeContent("\n    </div>\n  ");
				
                }
            
				jteOutput.writeContent("\n");
			}
		}, new gg.jte.html.HtmlContent() {
			// The header gets the whole docs list, so it decides for itself what to show for one
			// report versus several.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				gg.jte.generated.precompiled.abpm.Jtereport_headerGenerated.render(jteOutput, jteHtmlInterceptor, docs);
			}
		}, de.fenbetia.desktopclient.core.report.jte.abpm.AbpmFooter.of(docs));
		jteOutput.writeContent("\n");
	}
	/**
	 * A value under "docs" that is not a List, or under "ctx" that is not a ReportContext, throws
	 * ClassCastException here; list elements are not checked until used, and a missing key yields
	 * null.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<JobReport> docs = (List<JobReport>)params.get("docs");
		ReportContext ctx = (ReportContext)params.get("ctx");
		render(jteOutput, jteHtmlInterceptor, docs, ctx);
	}
}
