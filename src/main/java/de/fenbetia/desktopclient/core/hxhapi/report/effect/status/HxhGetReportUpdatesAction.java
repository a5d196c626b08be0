/*
 * A shared action with no fields, so its type alone is the message.
 */
package de.fenbetia.desktopclient.core.hxhapi.report.effect.status;

import de.fenbetia.rx.models.SharedAction;

public class HxhGetReportUpdatesAction extends SharedAction {
    public HxhGetReportUpdatesAction() {
        super();
    }
}
