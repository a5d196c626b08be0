/*
 * Renders a SimpleTable as an HTML table with a stylesheet link, a thead built from table.head()
 * and a tbody built from table.rows(). Header cells whose content equals the day or night label of
 * periodIcons are drawn by the period icon component, passing false for day and true for night.
 * All other cell text and every class or colspan value goes through writeUserContent, so it is
 * escaped for its context. renderMap unpacks a parameter map and calls render.
 */
package gg.jte.generated.precompiled.components.simpletable;

public final class Jtesimple_tableGenerated {
	public static final String JTE_NAME = "components/simpletable/simple_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,5,5,5,5,5,12,12,12,14,14,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,15,16,16,17,17,18,18,19,19,20,20,21,21,21,22,22,24,24,26,26,29,29,30,30,30,30,30,30,30,30,30,31,31,32,32,32,32,32,32,32,32,32,32,32,32,33,33,35,35,38,38,38,5,6,6,6,6};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable table, de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels periodIcons) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("<link rel=\"stylesheet\" href=\"/components/simpletable/simple_table.css\">\n\n<table class=\"simple-table\">\n  <thead>\n  ");
		for (de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleRow row : table.head()) {
			jteOutput.writeContent("\n    <tr>\n      ");
			for (de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleCell cell : row.cells()) {
				jteOutput.writeContent("\n        <th");
				var thClass = cell.cssClass();
				// The whole class attribute is omitted when isAttributeRendered rejects the value.
				// Otherwise the context is switched to the th class attribute only while the value
				// is written, then reset to the element body.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(thClass)) {
					jteOutput.writeContent(" class=\"");
					jteOutput.setContext("th", "class");
					jteOutput.writeUserContent(thClass);
					jteOutput.setContext("th", null);
					jteOutput.writeContent("\"");
				}
				var colspan = cell.colspan();
				// colspan follows the same rule, so a cell with no colspan value gets no colspan
				// attribute at all.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(colspan)) {
					jteOutput.writeContent(" colspan=\"");
					jteOutput.setContext("th", "colspan");
					jteOutput.writeUserContent(colspan);
					jteOutput.setContext("th", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n          ");
				// The day check runs first, so if day and night labels were equal the day icon
				// would win. A null periodIcons skips both icon branches and falls through to
				// plain text.
				if (periodIcons != null && periodIcons.day().equals(cell.content())) {
					jteOutput.writeContent("\n            ");
					gg.jte.generated.precompiled.components.period.Jteperiod_iconGenerated.render(jteOutput, jteHtmlInterceptor, cell.content(), (boolean) false);
					jteOutput.writeContent("\n          ");
				} else {
					// A night label renders the same icon component with true instead of false.
					if (periodIcons != null && periodIcons.night().equals(cell.content())) {
						jteOutput.writeContent("\n            ");
						gg.jte.generated.precompiled.components.period.Jteperiod_iconGenerated.render(jteOutput, jteHtmlInterceptor, cell.content(), (boolean) true);
						jteOutput.writeContent("\n          ");
					} else {
						jteOutput.writeContent("\n            ");
						// The context is reset to the th body before writing, because the
						// attribute branches above leave it pointing at the element.
						jteOutput.setContext("th", null);
						jteOutput.writeUserContent(cell.content());
						jteOutput.writeContent("\n          ");
					}
				}
				jteOutput.writeContent("\n        </th>\n      ");
			}
			jteOutput.writeContent("\n    </tr>\n  ");
		}
		jteOutput.writeContent("\n  </thead>\n  <tbody>\n  ");
		// Body rows differ from header rows: the tr itself may carry a class from row.cssClass(),
		// and cells never get a colspan or an icon.
		for (de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleRow row : table.rows()) {
			jteOutput.writeContent("\n    <tr");
			var rowClass = row.cssClass();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowClass)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("tr", "class");
				jteOutput.writeUserContent(rowClass);
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n      ");
			for (de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleCell cell : row.cells()) {
				jteOutput.writeContent("\n        <td");
				var tdClass = cell.cssClass();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(tdClass)) {
					jteOutput.writeContent(" class=\"");
					jteOutput.setContext("td", "class");
					jteOutput.writeUserContent(tdClass);
					jteOutput.setContext("td", null);
					jteOutput.writeContent("\"");
				}
				// Cell content is written directly between the tags with no surrounding
				// whitespace, unlike header cells.
				jteOutput.writeContent(">");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(cell.content());
				jteOutput.writeContent("</td>\n      ");
			}
			jteOutput.writeContent("\n    </tr>\n  ");
		}
		jteOutput.writeContent("\n  </tbody>\n</table>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable table = (de.fenbetia.desktopclient.core.report.jte.components.simpletable.SimpleTable)params.get("table");
		// periodIcons is optional: a missing key yields null, which turns off icon substitution.
		// table is read with get, so it must be present for render to reach table.head().
		de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels periodIcons = (de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels)params.getOrDefault("periodIcons", null);
		render(jteOutput, jteHtmlInterceptor, table, periodIcons);
	}
}
