/*
 * Renders the page footer: a stylesheet link, an inline style block filled from the footer model,
 * and a text line holding caller content plus an optional version suffix. renderMap reads the
 * model and the optional content by key and calls render, which writes everything in sequence to
 * the shared output.
 */
package gg.jte.generated.precompiled.components.footer;

import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.Content;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class JtefooterGenerated {
	public static final String JTE_NAME = "components/footer/footer.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,4,4,4,4,4,8,8,8,13,13,13,13,13,13,13,13,13,13,13,13,13,13,13,17,17,17,4,5,5,5,5};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Footer data, Content content) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/footer/footer.css\">\n<style>");
		// The page-counter CSS is written raw, without escaping, so the model must supply text
		// that is already valid inside a style element.
		jteOutput.writeUnsafeContent(data.pageCounterCss());
		jteOutput.writeContent("</style>\n\n<footer>\n  <div class=\"footer-content\" id=\"pageFooter\">\n    <div class=\"footer-text\">\n      ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(content);
		// With a non-null version, the line ends in a parenthesised suffix made of the two
		// translated labels and the version. With null, nothing follows the content.
		if (data.version != null) {
			jteOutput.writeContent(" (");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(I18n.$("FLOW"));
			jteOutput.writeContent(" ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(I18n.$("Version"));
			jteOutput.writeContent(" ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(data.version);
			jteOutput.writeContent(")");
		}
		jteOutput.writeContent("\n    </div>\n  </div>\n</footer>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Footer data = (Footer)params.get("data");
		Content content = (Content)params.getOrDefault("content", null);
		render(jteOutput, jteHtmlInterceptor, data, content);
	}
}
