/*
 * Mutable settings bag handed through report building and rendering, holding the output format,
 * the dynamic rendering flag, application properties, the mapped report models and a layout.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.core.report.jte.components.layout.Layout;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;

import java.util.List;

public class ReportContext<T> {

    private ReportService.ReportFormat format;
    /**
     * Defaults to true, so dynamic rendering stays on unless a caller turns it off. Every other
     * field stays null until its setter runs.
     */
    private boolean renderDynamic = true;
    private ApplicationProperties applicationProperties;
    private List<? extends ReportModel<T>> docs;
    private Layout layout;

    public ReportService.ReportFormat getFormat() {
        return format;
    }

    public void setFormat(final ReportService.ReportFormat format) {
        this.format = format;
    }

    public boolean isRenderDynamic() {
        return renderDynamic;
    }

    public void setRenderDynamic(final boolean renderDynamic) {
        this.renderDynamic = renderDynamic;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(final ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public List<? extends ReportModel<T>> getDocs() {
        return docs;
    }

    /**
     * Stores the given list reference as is. The wildcard lets a list of any ReportModel subtype
     * for T be set.
     */
    public void setDocs(final List<? extends ReportModel<T>> docs) {
        this.docs = docs;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(final Layout layout) {
        this.layout = layout;
    }
}
