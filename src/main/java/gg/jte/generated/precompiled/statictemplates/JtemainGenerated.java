package gg.jte.generated.precompiled.statictemplates;

import gg.jte.models.generator.Util;

public final class JtemainGenerated {
	public static final String JTE_NAME = "statictemplates/main.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,6,6,6,6,6,13,13,13,20,20,21,21,22,22,24,24,25,25,27,27,27,27,28,28,29,29,29,29,31,31,32,32,33,33,33,33,34,34,34,34,36,36,38,38,39,39,40,40,41,41,42,42,42,6,7,8,9,10,11,11,11,11};
	public static void render(gg.jte.TemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String targetClassName, String interfaceName, gg.jte.extension.api.JteConfig config, java.util.Set<gg.jte.extension.api.TemplateDescription> templates, Iterable<String> imports, gg.jte.models.generator.ModelConfig modelConfig) {
		jteOutput.writeContent("\npackage ");
		jteOutput.writeUserContent(config.packageName());
		jteOutput.writeContent(";\n\nimport gg.jte.models.runtime.*;\nimport gg.jte.ContentType;\nimport gg.jte.TemplateOutput;\nimport gg.jte.html.HtmlInterceptor;\nimport gg.jte.html.HtmlTemplateOutput;\n");
		for (var imp : imports) {
			jteOutput.writeContent("\n    import ");
			jteOutput.writeUserContent(imp);
			jteOutput.writeContent(";\n");
		}
		jteOutput.writeContent("\n\n");
		jteOutput.writeUserContent(modelConfig.implementationAnnotation());
		jteOutput.writeContent("\n");
		jteOutput.writeUserContent(modelConfig.staticImplementationAnnotation());
		jteOutput.writeContent("\n@javax.annotation.processing.Generated(\"gg.jte.TemplateEngine\")\npublic class ");
		jteOutput.writeUserContent(targetClassName);
		jteOutput.writeContent(" implements ");
		jteOutput.writeUserContent(interfaceName);
		jteOutput.writeContent(" {\n    ");
		if ("true".equalsIgnoreCase(modelConfig.staticImplementationSingleton())) {
			jteOutput.writeContent("\n    public static final ");
			jteOutput.writeUserContent(targetClassName);
			jteOutput.writeContent(" INSTANCE = new ");
			jteOutput.writeUserContent(targetClassName);
			jteOutput.writeContent("();\n    public static final class Singleton {\n        ");
			for (var template : templates) {
				jteOutput.writeContent("\n        ");
				var methodName = Util.methodName(template);
				jteOutput.writeContent("\n        public static JteModel ");
				jteOutput.writeUserContent(methodName);
				jteOutput.writeContent("(");
				jteOutput.writeUserContent(Util.typedParams(template));
				jteOutput.writeContent(") {\n            return INSTANCE.");
				jteOutput.writeUserContent(methodName);
				jteOutput.writeContent("(");
				jteOutput.writeUserContent(template.params().stream().map(gg.jte.extension.api.ParamDescription::name).collect(java.util.stream.Collectors.joining(",")));
				jteOutput.writeContent(");\n        }\n        ");
			}
			jteOutput.writeContent("\n    }\n    ");
		}
		jteOutput.writeContent("\n    ");
		for (var template : templates) {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.statictemplates.JtemethodGenerated.render(jteOutput, jteHtmlInterceptor, config, template);
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n}");
	}
	public static void renderMap(gg.jte.TemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String targetClassName = (String)params.get("targetClassName");
		String interfaceName = (String)params.get("interfaceName");
		gg.jte.extension.api.JteConfig config = (gg.jte.extension.api.JteConfig)params.get("config");
		java.util.Set<gg.jte.extension.api.TemplateDescription> templates = (java.util.Set<gg.jte.extension.api.TemplateDescription>)params.get("templates");
		Iterable<String> imports = (Iterable<String>)params.get("imports");
		gg.jte.models.generator.ModelConfig modelConfig = (gg.jte.models.generator.ModelConfig)params.get("modelConfig");
		render(jteOutput, jteHtmlInterceptor, targetClassName, interfaceName, config, templates, imports, modelConfig);
	}
}
