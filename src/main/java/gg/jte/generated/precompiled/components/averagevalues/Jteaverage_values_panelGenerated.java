/*
 * Renders the average values section: a translated headline followed by a simple table built from
 * the panel's table and periods, with the panel's own stylesheet linked.
 */
package gg.jte.generated.precompiled.components.averagevalues;

import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanel;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jteaverage_values_panelGenerated {
	public static final String JTE_NAME = "components/averagevalues/average_values_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,3,3,3,3,3,8,8,8,8,10,10,13,13,13,3,3,3,3};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, AverageValuesPanel data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/averagevalues/average_values_panel.css\">\n\n<div class=\"average_values_panel\">\n  <div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(I18n.$("Average values"));
		jteOutput.writeContent("</div>\n\n  ");
		// The table component gets the panel's table() and periods() as separate arguments; data
		// must be non-null or this call throws.
		gg.jte.generated.precompiled.components.simpletable.Jtesimple_tableGenerated.render(jteOutput, jteHtmlInterceptor, data.table(), data.periods());
		jteOutput.writeContent("\n\n</div>\n");
	}
	/**
	 * renderMap looks up the "data" entry and casts it to AverageValuesPanel; a value of another
	 * type throws ClassCastException, and a missing key passes null on to render.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		AverageValuesPanel data = (AverageValuesPanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
