/*
 * Builds a complete HTML report page. The head holds a translated title, stylesheets and two
 * scripts. The body is a table whose head, body and foot cells hold the header, the main content
 * and the footer. Header and footer models come from the layout's accessors, while the three
 * Content values come from the caller, and renderMap lets header and footer content default to
 * null. One script reloads the page when a local socket sends "reload"; the other waits on the
 * tasks array before signalling that the page is ready to print.
 */
package gg.jte.generated.precompiled.components.layout;

import de.fenbetia.desktopclient.core.report.jte.components.layout.Layout;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.Content;
import gg.jte.generated.precompiled.components.footer.JtefooterGenerated;
import gg.jte.generated.precompiled.components.header.JteheaderGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class JtedefaultGenerated {
	public static final String JTE_NAME = "components/layout/default.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,3,3,3,3,13,13,13,13,15,42,42,50,50,50,58,58,65,65,80,80,80,3,4,5,6,6,6,6};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Layout data, Content content, Content headerContent, Content footerContent) {
		jteOutput.writeContent("\n\n<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n  <meta charset=\"UTF-8\">\n  <title>");
		jteOutput.setContext("title", null);
		jteOutput.writeUserContent(I18n.$("24h ABPM report"));
		jteOutput.writeContent("</title>\n\n  ");
		// The global tasks array is defined before any body markup, so content can push promises
		// into it. The closing script calls the host's printReady hook only after all of those
		// promises settle, and only if that function exists on window.
		jteOutput.writeContent("\n  <link rel=\"stylesheet\" href=\"/components/layout/fonts.css\">\n  <link rel=\"stylesheet\" href=\"/components/layout/default.css\">\n  <script>\n    var tasks = [];\n  </script>\n\n  <script>\n    (function () {\n      const exampleSocket = new WebSocket(\n          \"ws://localhost:8082/\"\n      );\n      exampleSocket.onmessage = (event) => {\n        console.log(\"WS DATA: \", event.data);\n        if (event.data == \"reload\") {\n          window.location.reload();\n        }\n      };\n    })();\n  </script>\n</head>\n<body>\n\n<table class=\"main-table\">\n  <thead class=\"main-head\">\n  <tr>\n    <th>\n      ");
		JteheaderGenerated.render(jteOutput, jteHtmlInterceptor, data.header(), headerContent);
		jteOutput.writeContent("\n    </th>\n  </tr>\n  </thead>\n  <tbody class=\"main-body\">\n  <tr>\n    <td>\n      <div id=\"content\" class=\"content\">\n        ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(content);
		jteOutput.writeContent("\n      </div>\n    </td>\n  </tr>\n  </tbody>\n  <tfoot class=\"main-foot\">\n  <tr>\n    <td>\n      ");
		// The footer is rendered twice from the same model and content: once in the table foot and
		// again in the print-footer div below. Any change to footer output therefore shows up in
		// both places.
		JtefooterGenerated.render(jteOutput, jteHtmlInterceptor, data.footer(), footerContent);
		jteOutput.writeContent("\n    </td>\n  </tr>\n  </tfoot>\n</table>\n\n<div class=\"print-footer\">\n  ");
		JtefooterGenerated.render(jteOutput, jteHtmlInterceptor, data.footer(), footerContent);
		jteOutput.writeContent("\n</div>\n\n</body>\n<script>\n  Promise.all(tasks).then(() => {\n    console.log(\"after rendered\");\n\n    if (window.jxbrowser && typeof window.jxbrowser.printReady === 'function') {\n      console.log(\"calling print ready at jxbrowser\")\n      window.jxbrowser.printReady();\n    }\n  });\n</script>\n</html>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Layout data = (Layout)params.get("data");
		Content content = (Content)params.get("content");
		Content headerContent = (Content)params.getOrDefault("headerContent", null);
		Content footerContent = (Content)params.getOrDefault("footerContent", null);
		render(jteOutput, jteHtmlInterceptor, data, content, headerContent, footerContent);
	}
}
