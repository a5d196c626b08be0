/*
 * Renders the summary panel HTML: a stylesheet link, a headline and the panel text from
 * data.text(), both written escaped as element body content. renderMap takes the panel from the
 * "data" key and delegates to render.
 */
package gg.jte.generated.precompiled.components.summary;

import de.fenbetia.desktopclient.core.util.I18n;

public final class Jtesummary_panelGenerated {
	public static final String JTE_NAME = "components/summary/summary_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,3,3,3,3,3,8,8,8,8,9,9,9,11,11,11,3,3,3,3};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel data) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("<link rel=\"stylesheet\" href=\"/components/summary/summary_panel.css\">\n\n<div class=\"summary_panel\">\n  <div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		// The headline is a localized lookup through I18n.$ and is escaped like user data.
		jteOutput.writeUserContent(I18n.$("Summary"));
		jteOutput.writeContent("</div>\n  <div class=\"summary_panel-text\">");
		jteOutput.setContext("div", null);
		// data must be non-null here, since text() is called on it directly.
		jteOutput.writeUserContent(data.text());
		jteOutput.writeContent("</div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel data = (de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
