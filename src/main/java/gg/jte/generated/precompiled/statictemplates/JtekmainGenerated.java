/*
 * Generates Kotlin source text for a class named targetClassName that implements interfaceName. It
 * writes the package, fixed runtime imports plus the caller's imports, and the two annotations
 * from modelConfig. When staticImplementationSingleton is "true", it also writes a companion
 * object with a shared INSTANCE and one forwarding function per template. It then emits one
 * instance method per template through JtekmethodGenerated. Because templates is iterated twice,
 * the Set's iteration order fixes the member order in both places.
 */
package gg.jte.generated.precompiled.statictemplates;

import gg.jte.models.generator.Util;

public final class JtekmainGenerated {
	public static final String JTE_NAME = "statictemplates/kmain.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,6,6,6,6,6,13,13,13,19,19,20,20,21,21,23,23,24,24,25,25,25,25,26,26,28,28,29,29,30,30,31,31,31,31,31,31,31,31,32,32,34,34,35,35,36,36,37,37,38,38,38,6,7,8,9,10,11,11,11,11};
	public static void render(gg.jte.TemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String targetClassName, String interfaceName, gg.jte.extension.api.JteConfig config, java.util.Set<gg.jte.extension.api.TemplateDescription> templates, Iterable<String> imports, gg.jte.models.generator.ModelConfig modelConfig) {
		jteOutput.writeContent("@file:Suppress(\"ktlint\")\npackage ");
		jteOutput.writeUserContent(config.packageName());
		jteOutput.writeContent("\n\nimport gg.jte.models.runtime.*\nimport gg.jte.ContentType\nimport gg.jte.TemplateOutput\nimport gg.jte.html.HtmlTemplateOutput\n");
		// Each import gets its own line with no semicolon, as Kotlin allows.
		for (var imp : imports) {
			jteOutput.writeContent("\nimport ");
			jteOutput.writeUserContent(imp);
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n\n");
		// Both annotations are written verbatim on their own lines, so an empty value leaves a
		// blank line.
		jteOutput.writeUserContent(modelConfig.implementationAnnotation());
		jteOutput.writeContent("\n");
		jteOutput.writeUserContent(modelConfig.staticImplementationAnnotation());
		jteOutput.writeContent("\nclass ");
		jteOutput.writeUserContent(targetClassName);
		jteOutput.writeContent(" : ");
		jteOutput.writeUserContent(interfaceName);
		jteOutput.writeContent(" {\n    ");
		// The comparison ignores case, so "TRUE" or "True" also enables the companion object. A
		// null setting compares false and emits no companion.
		if ("true".equalsIgnoreCase(modelConfig.staticImplementationSingleton())) {
			jteOutput.writeContent("\n    companion object {\n        val INSTANCE = ");
			jteOutput.writeUserContent(targetClassName);
			jteOutput.writeContent("();\n        ");
			for (var template : templates) {
				jteOutput.writeContent("\n        ");
				// The method name is computed once and reused for the declaration and the
				// forwarded call, so the two always match.
				var methodName = Util.methodName(template);
				jteOutput.writeContent("\n        fun ");
				jteOutput.writeUserContent(methodName);
				jteOutput.writeContent("(");
				jteOutput.writeUserContent(Util.kotlinTypedParams(template, true));
				jteOutput.writeContent(") = INSTANCE.");
				jteOutput.writeUserContent(methodName);
				jteOutput.writeContent("(");
				// Forwarded arguments are the parameter names joined by commas in declared order.
				// For example, params a and b produce INSTANCE.name(a,b).
				jteOutput.writeUserContent(template.params().stream().map(gg.jte.extension.api.ParamDescription::name).collect(java.util.stream.Collectors.joining(",")));
				jteOutput.writeContent(");\n        ");
			}
			jteOutput.writeContent("\n    }\n    ");
		}
		jteOutput.writeContent("\n    ");
		for (var template : templates) {
			jteOutput.writeContent("\n        ");
			// The instance method bodies are produced entirely by the method template, which
			// receives the same config and template description.
			gg.jte.generated.precompiled.statictemplates.JtekmethodGenerated.render(jteOutput, jteHtmlInterceptor, config, template);
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n}");
	}
	public static void renderMap(gg.jte.TemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String targetClassName = (String)params.get("targetClassName");
		String interfaceName = (String)params.get("interfaceName");
		gg.jte.extension.api.JteConfig config = (gg.jte.extension.api.JteConfig)params.get("config");
		// The cast of templates is unchecked, so a map holding other element types fails only
		// later, when the loops use those elements.
		java.util.Set<gg.jte.extension.api.TemplateDescription> templates = (java.util.Set<gg.jte.extension.api.TemplateDescription>)params.get("templates");
		Iterable<String> imports = (Iterable<String>)params.get("imports");
		gg.jte.models.generator.ModelConfig modelConfig = (gg.jte.models.generator.ModelConfig)params.get("modelConfig");
		render(jteOutput, jteHtmlInterceptor, targetClassName, interfaceName, config, templates, imports, modelConfig);
	}
}
