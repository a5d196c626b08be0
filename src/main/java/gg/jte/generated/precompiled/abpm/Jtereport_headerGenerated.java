/*
 * Writes the report header: always the translated ABPM title, and, only when exactly one report
 * with a view is given, that report's device name and its patient recording info panel.
 */
package gg.jte.generated.precompiled.abpm;

import de.fenbetia.desktopclient.core.report.jte.abpm.JobReport;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jtereport_headerGenerated {
	public static final String JTE_NAME = "abpm/report_header.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,4,4,4,4,4,6,6,6,10,10,10,11,11,12,12,12,13,13,15,15,16,16,17,17,18,18,18,4,4,4,4};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<JobReport> docs) {
		jteOutput.writeContent("\n");

// with exactly one report, its device and patient info are shown in the header.
JobReport single = docs.size() == 1 && docs.getFirst().view != null
                ? docs.getFirst()
                :null;

		jteOutput.writeContent("\n\n<link rel=\"stylesheet\" href=\"/abpm/report_header.css\">\n<div class=\"header-left\">\n  <div class=\"header-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(I18n.$("ABPM"));
		jteOutput.writeContent("</div>\n  ");
		// With two reports, or one whose view is null, single is null and only the title is
		// written; an empty list also gives null because && skips getFirst().
		if (single != null) {
			jteOutput.writeContent("\n    <div class=\"header-device\">");
			jteOutput.setContext("div", null);
			// The device value is written as escaped user content inside the div;
			// patientRecordingInfoPanel() and its device() must both be non-null here.
			jteOutput.writeUserContent(single.view.patientRecordingInfoPanel().device().value());
			jteOutput.writeContent("</div>\n  ");
		}
		jteOutput.writeContent("\n</div>\n");
		if (single != null) {
			jteOutput.writeContent("\n  ");
			gg.jte.generated.precompiled.components.patientrecordinginfo.Jtepatient_recording_info_panelGenerated.render(jteOutput, jteHtmlInterceptor, single.view.patientRecordingInfoPanel());
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * docs is taken from the map with an unchecked cast; a missing key gives null, which makes
	 * render fail at docs.size().
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		List<JobReport> docs = (List<JobReport>)params.get("docs");
		render(jteOutput, jteHtmlInterceptor, docs);
	}
}
