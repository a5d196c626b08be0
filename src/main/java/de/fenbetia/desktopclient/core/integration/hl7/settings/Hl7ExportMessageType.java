/*
 * Lists the message types the client can emit. Each is stored as a separate message code and
 * trigger event rather than as one CODE^EVENT string.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

public enum Hl7ExportMessageType {

    ORU_R01("ORU", "R01"),
    MDM_T02("MDM", "T02");


    private final String code;
    private final String triggerEvent;

    Hl7ExportMessageType(String code, String triggerEvent) {
        this.code = code;
        this.triggerEvent = triggerEvent;
    }

    /** The message code, e.g. {@code ORU}. */
    public String code() {
        return code;
    }

    /** The trigger event, e.g. {@code R01}. */
    public String triggerEvent() {
        return triggerEvent;
    }

}
