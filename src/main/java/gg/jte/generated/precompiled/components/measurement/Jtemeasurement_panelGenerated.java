/*
 * Renders a measurement panel as HTML. It links the panel stylesheet, writes the localized "Total"
 * headline, then passes the panel's table and periods to the simple-table renderer, all inside one
 * wrapper div. renderMap takes the "data" entry from a parameter map, casts it and delegates to
 * render.
 */
package gg.jte.generated.precompiled.components.measurement;

import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanel;

import gg.jte.generated.precompiled.components.simpletable.Jtesimple_tableGenerated;

import java.util.Map;

public final class Jtemeasurement_panelGenerated {
	public static final String JTE_NAME = "components/measurement/measurement_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,3,3,3,3,3,8,8,8,8,10,10,12,12,12,3,3,3,3};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, MeasurementPanel data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/measurement/measurement_panel.css\">\n\n<div class=\"measurement-panel-wrapper\">\n  <div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Total"));
		jteOutput.writeContent("</div>\n\n  ");
		// The nested renderer writes to the same output and interceptor, so its markup lands
		// between the headline and the closing wrapper div.
		Jtesimple_tableGenerated.render(jteOutput, jteHtmlInterceptor, data.table(), data.periods());
		jteOutput.writeContent("\n\n</div>");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		MeasurementPanel data = (MeasurementPanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
