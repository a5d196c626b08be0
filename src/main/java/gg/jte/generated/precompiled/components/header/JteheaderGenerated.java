/*
 * Renders the page header: a stylesheet link, caller-supplied content on the left, a fixed logo
 * image on the right, and a divider line below. The header model is accepted but never read, so
 * only the content argument changes the output. renderMap pulls both values from the map by key,
 * and content may be absent.
 */
package gg.jte.generated.precompiled.components.header;

import de.fenbetia.desktopclient.core.report.jte.components.header.Header;

import gg.jte.Content;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class JteheaderGenerated {
	public static final String JTE_NAME = "components/header/header.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,3,3,3,3,3,9,9,9,9,18,18,18,3,4,4,4,4};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Header data, Content content) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/header/header.css\">\n<header>\n  <div class=\"header-content\">\n    ");
		jteOutput.setContext("div", null);
		// The div context set just before tells the output how to treat this caller content, which
		// may be null when renderMap finds no "content" entry.
		jteOutput.writeUserContent(content);
		jteOutput.writeContent("\n    <div class=\"header-right\">\n      <div class=\"header-logo\">\n        <img src=\"/assets/images/Report_IEM_Logo.png\"/>\n      </div>\n    </div>\n  </div>\n  <div class=\"page-header-line\"></div>\n</header>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Header data = (Header)params.get("data");
		Content content = (Content)params.getOrDefault("content", null);
		render(jteOutput, jteHtmlInterceptor, data, content);
	}
}
