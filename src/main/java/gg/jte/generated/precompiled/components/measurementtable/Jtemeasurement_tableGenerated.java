/*
 * Renders the measurement value table as HTML: a localized headline, a nine-column table with an
 * icon and a unit label in each header cell, one body row per recording event, and a legend below.
 * Data flows from MeasurementTable.events() through a single loop, where each FlatRecordingEvent's
 * flags choose CSS classes and its accessors fill the cells. Every dynamic value goes through
 * writeUserContent right after setContext, so the output escapes it for the tag or attribute it
 * sits in. renderMap only casts the "data" parameter before delegating.
 */
package gg.jte.generated.precompiled.components.measurementtable;

import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.FlatRecordingEvent;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTable;

import java.util.Map;

public final class Jtemeasurement_tableGenerated {
	public static final String JTE_NAME = "components/measurementtable/measurement_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,5,5,5,5,5,9,9,9,9,35,35,35,40,40,40,46,46,46,51,51,51,56,56,56,61,61,61,66,66,66,76,76,77,77,77,77,77,77,77,77,77,78,78,78,79,79,79,80,80,80,81,81,81,81,81,81,81,81,81,81,81,81,82,82,82,82,82,82,82,82,82,82,82,82,83,83,83,84,84,84,85,85,85,87,87,87,90,90,97,97,97,99,99,99,5,5,5,5};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, MeasurementTable data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/measurementtable/measurement_table.css\">\n\n<div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Measurement value table"));
		// The colgroup, the header cells and each body row must keep the same nine-column order
		// (id, date, time, sys, dia, map, hr, pp, comment). Adding or removing a column means
		// editing all three, or cells shift under the wrong headers and widths. The first header
		// has no icon and an empty unit label.
		jteOutput.writeContent("</div>\n\n<table class=\"stable-table\">\n  <colgroup>\n    <col class=\"mt-col mt-col-id\"/>\n    <col class=\"mt-col mt-col-date\"/>\n    <col class=\"mt-col mt-col-time\"/>\n    <col class=\"mt-col mt-col-sys\"/>\n    <col class=\"mt-col mt-col-dia\"/>\n    <col class=\"mt-col mt-col-map\"/>\n    <col class=\"mt-col mt-col-hr\"/>\n    <col class=\"mt-col mt-col-pp\"/>\n    <col class=\"mt-col mt-col-comment\"/>\n  </colgroup>\n\n  <thead>\n  <tr>\n    <th>\n      <div class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\"></span>\n    </th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_Date.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		// The date header's unit label is whatever MEASUREMENT_DATE.get() returns, lowercased; if
		// that call returned null, toLowerCase would throw before any row is written.
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.report.jte.support.DatePipe.Pattern.MEASUREMENT_DATE.get().toLowerCase());
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_Time.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("hh:mm"));
		jteOutput.writeContent("</span>\n    </th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_SYS.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_DIA.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_MAP.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_HR.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("bpm"));
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_PP.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span class=\"th-header-column-unit-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</span></th>\n    <th>\n      <div class=\"th-header-column-icon\">\n        <img src=\"/assets/images/Report_Icon_Rahmen_Comment.svg\" class=\"th-header-column-icon\">\n      </div>\n      <span></span></th>\n  </tr>\n  </thead>\n\n  <tbody>\n  ");
		// An empty event list still produces the header, an empty tbody and the legend; a null
		// list throws NullPointerException here.
		for (FlatRecordingEvent event : data.events()) {
			jteOutput.writeContent("\n    <tr");
			// Night rows get class "night". Otherwise the empty string makes isAttributeRendered
			// false, so no empty class attribute is written: night() true yields <tr
			// class="night">, false yields a bare <tr>.
			var __jte_html_attribute_0 = event.night() ? "night" : "";
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" class=\"");
				// The context switches to the class attribute only while its value is written. It
				// is reset to the tr element before the closing quote, so later content is not
				// escaped as attribute text.
				jteOutput.setContext("tr", "class");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("tr", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n      <td style=\"text-align: right;padding-right: 2px;\">");
			jteOutput.setContext("td", null);
			// Each cell follows the same steps: set the td context, write the escaped value, then
			// emit the literal closing tag and the next opening tag.
			jteOutput.writeUserContent(event.activeMeasurementIndex());
			jteOutput.writeContent("</td>\n      <td>");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.date());
			jteOutput.writeContent("</td>\n      <td class=\"bordered-right\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.time());
			jteOutput.writeContent("</td>\n      <td");
			// Systolic and diastolic cells are flagged independently, so a reading with only
			// sysAboveLimit() true gets class bp-above-limit on the sys cell alone. The map, hr
			// and pp cells are never flagged.
			var __jte_html_attribute_1 = event.sysAboveLimit() ? "bp-above-limit" : "";
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("td", "class");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("td", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.sys());
			jteOutput.writeContent("</td>\n      <td");
			var __jte_html_attribute_2 = event.diaAboveLimit() ? "bp-above-limit" : "";
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
				jteOutput.writeContent(" class=\"");
				jteOutput.setContext("td", "class");
				jteOutput.writeUserContent(__jte_html_attribute_2);
				jteOutput.setContext("td", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.dia());
			jteOutput.writeContent("</td>\n      <td>");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.map());
			jteOutput.writeContent("</td>\n      <td>");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.hr());
			jteOutput.writeContent("</td>\n      <td class=\"bordered-right\">");
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(event.pp());
			jteOutput.writeContent("</td>\n      <td>\n        <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(event.comment());
			jteOutput.writeContent("</span>\n      </td>\n    </tr>\n  ");
		}
		// The legend is written once after the table, whatever the number of flagged rows, and
		// pairs the localized threshold text with an empty symbol div.
		jteOutput.writeContent("\n  </tbody>\n\n  <tfoot></tfoot>\n</table>\n\n<div class=\"legend\">\n  <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Measurements outside the ESH guideline thresholds (2024)"));
		jteOutput.writeContent("</span>\n  <div class=\"symbol\"></div>\n</div>");
	}
	/**
	 * The cast is unchecked. A value of another type throws ClassCastException here. A missing key
	 * passes null to render, which fails at data.events() after the header markup has already been
	 * written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		MeasurementTable data = (MeasurementTable)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
