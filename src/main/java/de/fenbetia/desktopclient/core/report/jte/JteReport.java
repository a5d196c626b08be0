/*
 * Turns a list of domain objects into an HTML report with the jte template engine. A caller first
 * builds a ReportContext with getReportContext, which maps each object through the configured
 * MapStruct mapper and attaches a header and footer layout. The caller then passes that context to
 * render, which hands the mapped docs and the context to the named template and returns the
 * produced markup as bytes. Both template engines are static and shared by every report instance.
 */
package de.fenbetia.desktopclient.core.report.jte;

import de.fenbetia.desktopclient.core.report.Report;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.report.ReportMapper;
import de.fenbetia.desktopclient.core.report.ReportModel;
import de.fenbetia.desktopclient.core.report.exception.ReportDataMappingException;
import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.report.jte.components.header.Header;
import de.fenbetia.desktopclient.core.report.jte.components.layout.Layout;

import gg.jte.ContentType;
import gg.jte.TemplateEngine;
import gg.jte.output.StringOutput;
import gg.jte.resolve.DirectoryCodeResolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapstruct.factory.Mappers;

public class JteReport<T> implements Report<T> {

    /**
     * Template source root, relative to the process working directory, so the on-demand engine
     * finds templates only when the process starts where this source tree is reachable.
     */
    private static final Path resources = Paths.get("src", "main", "java", "de", "fenbetia", "desktopclient", "core", "report", "jte");

    /**
     * Uses template classes already compiled onto the classpath; this engine is picked whenever
     * the context does not ask for dynamic rendering.
     */
    private static final TemplateEngine precompiledTemplateEngine = TemplateEngine.createPrecompiled(ContentType.Html);
    // Built on first dynamic use only: the on-demand engine needs the jte compiler and writes ./jte-classes.
    private static final class OnDemand {
        private static final TemplateEngine engine = TemplateEngine.create(new DirectoryCodeResolver(resources.toAbsolutePath()), ContentType.Html);
    }

    String templateName;
    Class<T> baseType;
    Class<? extends ReportModel<T>> reportModelType;
    Class<? extends ReportMapper<T, ? extends ReportModel<T>>> reportModelMapper;

    public JteReport(String templateName, Class<T> baseType, Class<? extends ReportModel<T>> reportModelType, Class<? extends ReportMapper<T, ? extends ReportModel<T>>> reportModelMapper) {
        this.templateName = templateName;
        this.baseType = baseType;
        this.reportModelType = reportModelType;
        this.reportModelMapper = reportModelMapper;
    }

    @Override
    public ReportContext<T> getReportContext(List<T> docs) throws ReportDataMappingException {
        return getReportContext(docs, new ReportContext<>());
    }

    @Override
    public ReportContext<T> getReportContext(List<T> docs, ReportContext<T> context) throws ReportDataMappingException {
        // map data base object to view object
        context.setDocs(getReportDocs(docs));

        // Built after setDocs, so the context handed to the Footer already holds the mapped docs.
        context.setLayout(getLayout(context));

        return context;
    }

    private List<? extends ReportModel<T>> getReportDocs(List<T> docs) throws ReportDataMappingException {
        try {
            // Any runtime failure is rethrown as ReportDataMappingException, whether it comes from
            // locating the mapper, from mapping one element, or from a null docs list. Order is
            // kept, so [jobA, jobB] yields [modelA, modelB].
            ReportMapper<T, ? extends ReportModel<T>> mapper = Mappers.getMapper(reportModelMapper);
            return docs.stream().map(mapper::toReport).toList();
        } catch (RuntimeException e) {
            throw new ReportDataMappingException(e);
        }
    }

    private static <T> Layout getLayout(ReportContext<T> context) {
        return new Layout(new Header(), new Footer(context));
    }

    public static TemplateEngine getTemplateEngine(boolean dynamic) {
        return dynamic ? OnDemand.engine : precompiledTemplateEngine;
    }

    @Override
    public byte[] render(ReportContext<T> context) {
        Map<String, Object> renderingParams = getRenderingParams(context);

        // isRenderDynamic picks the engine on each call; both engines are shared statics, so the
        // setting on the next line stays on that engine for every later render.
        TemplateEngine engine = getTemplateEngine(context.isRenderDynamic());
        engine.setBinaryStaticContent(true);
        StringOutput output = new StringOutput();
        engine.render(templateName, renderingParams, output);
        return output.toString().getBytes();
    }

    @Override
    public String getFilename(ReportContext<T> context) {
        // Fallback name without extension; subclasses such as Report24ABPM build a more specific
        // one.
        return "Report";
    }

    private Map<String, Object> getRenderingParams(ReportContext<T> context) {
        Map<String, Object> renderingParams = new HashMap<>();
        // The template reads the mapped list as "docs" and the whole context, layout and format
        // included, as "ctx".
        renderingParams.put("docs", context.getDocs());
        renderingParams.put("ctx", context);
        return renderingParams;
    }
}
