/*
 * A shared action carrying a list of updated uuids. The list is stored as passed, without copying,
 * and is null with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

import java.util.List;

public class HxhGetReportUpdatesSuccessAction extends SharedAction {

    public List<String> updatedUuids;

    public HxhGetReportUpdatesSuccessAction() {
        super();
    }

    public HxhGetReportUpdatesSuccessAction(List<String> updatedUuids) {
        super();
        this.updatedUuids = updatedUuids;
    }
}
