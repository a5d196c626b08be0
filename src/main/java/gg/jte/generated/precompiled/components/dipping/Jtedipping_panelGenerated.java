/*
 * Renders the dipping panel as HTML. It links the panel stylesheet, writes a translated headline,
 * then passes the panel's table to the simple-table renderer so the table lands inside the same
 * wrapper div. renderMap is the key-based entry point: it reads the panel from the "data" entry
 * and calls render, which writes every piece in order to the shared output.
 */
package gg.jte.generated.precompiled.components.dipping;

import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanel;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.generated.precompiled.components.simpletable.Jtesimple_tableGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jtedipping_panelGenerated {
	public static final String JTE_NAME = "components/dipping/dipping_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,3,3,3,3,3,8,8,8,8,9,9,10,10,10,3,3,3,3};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, DippingPanel data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/dipping/dipping_panel.css\">\n\n<div class=\"dipping_panel\">\n  <div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		// The headline key goes through I18n first, and the translated text is then escaped as
		// text inside the div opened just before.
		jteOutput.writeUserContent(I18n.$("Dipping"));
		jteOutput.writeContent("</div>\n  ");
		Jtesimple_tableGenerated.render(jteOutput, jteHtmlInterceptor, data.table(), null);
		jteOutput.writeContent("\n</div>");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		DippingPanel data = (DippingPanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
