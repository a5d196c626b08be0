/*
 * Renders an inline SVG icon for a period of the day: a crescent moon when night is true,
 * otherwise a sun made of a circle and eight rays. render writes fixed markup directly and escapes
 * only the caller's label. renderMap reads the same two values from a parameter map and passes
 * them to render.
 */
package gg.jte.generated.precompiled.components.period;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jteperiod_iconGenerated {
	public static final String JTE_NAME = "components/period/period_icon.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,3,3,3,3,3,3,3,3,3,3,5,5,7,7,10,10,12,12,12,0,1,1,1,1};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String label, boolean night) {
		jteOutput.writeContent("\n<svg class=\"period-icon\" viewBox=\"0 0 24 24\" role=\"img\"");
		String __jte_html_attribute_0 = label;
		// When TemplateUtils.isAttributeRendered rejects the label, the whole aria-label attribute
		// is left out, including its name and quotes.
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("svg", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("svg", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" fill=\"none\" stroke=\"#555555\"\n     stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">\n  ");
		if (night) {
			// crescent moon
			jteOutput.writeContent("\n    <path d=\"M11 4.5a6 6 0 0 0 8.5 8.5a7.5 7.5 0 1 1-8.5-8.5z\"/>\n  ");
		} else {
			// sun
			jteOutput.writeContent("\n    <circle cx=\"12\" cy=\"12\" r=\"3.5\"/>\n    <path d=\"M18 12L20.5 12M16.24 16.24L18.01 18.01M12 18L12 20.5M7.76 16.24L5.99 18.01M6 12L3.5 12M7.76 7.76L5.99 5.99M12 6L12 3.5M16.24 7.76L18.01 5.99\"/>\n  ");
		}
		jteOutput.writeContent("\n</svg>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String label = (String)params.get("label");
		// A missing "night" key makes this cast yield null, and unboxing it throws
		// NullPointerException. A missing label just becomes null.
		boolean night = (Boolean)params.get("night");
		render(jteOutput, jteHtmlInterceptor, label, night);
	}
}
