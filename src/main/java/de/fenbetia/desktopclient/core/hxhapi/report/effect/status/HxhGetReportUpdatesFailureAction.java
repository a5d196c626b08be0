/*
 * A shared action reporting a failed updates request, with an error string and separate technical
 * details. Both stay null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

public class HxhGetReportUpdatesFailureAction extends SharedAction {

    public String error;
    public String technicalDetails;

    public HxhGetReportUpdatesFailureAction() {}

    public HxhGetReportUpdatesFailureAction(String error, String technicalDetails) {
        this.error = error;
        this.technicalDetails = technicalDetails;
    }
}
