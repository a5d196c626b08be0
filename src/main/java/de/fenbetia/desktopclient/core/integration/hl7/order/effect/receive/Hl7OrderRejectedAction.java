/*
 * Reports an inbound HL7 order that was not turned into a job: source names the message (the
 * file name for file drop), detail says which check failed.
 */
package de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive;

import de.fenbetia.rx.models.SharedAction;

public class Hl7OrderRejectedAction extends SharedAction {

    private String source;
    private String detail;

    public Hl7OrderRejectedAction() {
    }

    public Hl7OrderRejectedAction(final String source, final String detail) {
        this.source = source;
        this.detail = detail;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }
}
