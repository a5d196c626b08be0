/*
 * Shared action carrying the URL under which the prepared report PDF is registered for the viewer.
 */
package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.rx.models.SharedAction;

public class ReportPrepareViewerSuccessAction extends SharedAction {
    public String url;

    public ReportPrepareViewerSuccessAction() {
    }

    public ReportPrepareViewerSuccessAction(final String url) {
        this.url = url;
    }
}
