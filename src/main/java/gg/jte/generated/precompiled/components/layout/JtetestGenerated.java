/*
 * Builds a standalone test page that writes the header, the caller's content and the footer inside
 * the body, with a fixed title and one stylesheet. Its inline script registers a Paged handler
 * whose afterRendered step calls the host's printReady hook, and it opens a local socket that
 * reloads the page on "reload". The model is read from the map but never used in rendering.
 */
package gg.jte.generated.precompiled.components.layout;

import gg.jte.Content;
import gg.jte.generated.precompiled.components.footer.JtefooterGenerated;
import gg.jte.generated.precompiled.components.header.JteheaderGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class JtetestGenerated {
	public static final String JTE_NAME = "components/layout/test.jte";
	public static final int[] JTE_LINE_INFO = {0,0,2,2,2,2,2,12,12,48,48,51,51,51,54,54,58,58,58,2,3,3,3,3};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Object model, Content content) {
		jteOutput.writeContent("\n\n<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n  <meta charset=\"UTF-8\">\n  <title>24h ABPM report 4</title>\n\n  ");
		// Paged is used as a global as soon as this script runs, so it must already be defined at
		// this point in the page.
		jteOutput.writeContent("\n  <link rel=\"stylesheet\" href=\"/report/css/report.css\">\n\n  <script>\n    class PagedStateHandler extends Paged.Handler {\n      constructor(chunker, polisher, caller) {\n        super(chunker, polisher, caller);\n      }\n\n      afterRendered(pages) {\n        console.log(\"after rendered\")\n        if (window.jxbrowser && typeof window.jxbrowser.printReady === 'function') {\n          console.log(\"calling print ready at jxbrowser\")\n          window.jxbrowser.printReady();\n        }\n      }\n    }\n\n    Paged.registerHandlers(PagedStateHandler);\n\n    (function () {\n      const exampleSocket = new WebSocket(\n          \"ws://localhost:8082/\"\n      );\n      exampleSocket.onmessage = (event) => {\n        console.log(\"WS DATA: \", event.data);\n        if (event.data == \"reload\") {\n          window.location.reload();\n        }\n      };\n    })();\n\n  </script>\n</head>\n<body>\n\n");
		// Header and footer receive null for both model and content here, rather than anything
		// taken from this page's own arguments.
		JteheaderGenerated.render(jteOutput, jteHtmlInterceptor, null, null);
		jteOutput.writeContent("\n\n<div class=\"content\">\n  ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(content);
		jteOutput.writeContent("\n</div>\n\n");
		JtefooterGenerated.render(jteOutput, jteHtmlInterceptor, null, null);
		jteOutput.writeContent("\n\n</body>\n</html>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Object model = params.get("model");
		Content content = (Content)params.get("content");
		render(jteOutput, jteHtmlInterceptor, model, content);
	}
}
