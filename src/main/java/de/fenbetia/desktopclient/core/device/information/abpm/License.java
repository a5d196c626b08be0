/*
 * Enumerates licence states read from the device, each with three feature flags fixed at
 * construction and exposed through accessors.
 */
package de.fenbetia.desktopclient.core.device.information.abpm;

public enum License {

    UNKNOWN(false, false, false),
    NO_LICENSE(false, false, false),
    LICENSE_A(true, false, false),
    LICENSE_B(false, true, false),
    LICENSE_C(true, false, true);

    private final boolean offersCBP;
    private final boolean offersPWA;
    private final boolean offersCBPAndAIX75;

    License(boolean offersCBP, boolean offersPWA, boolean offersCBPAndAIX75) {
        this.offersCBP = offersCBP;
        this.offersPWA = offersPWA;
        this.offersCBPAndAIX75 = offersCBPAndAIX75;
    }

    /**
     * True for LICENSE_A, LICENSE_B and LICENSE_C, since each sets at least one flag; UNKNOWN and
     * NO_LICENSE give false.
     */
    public boolean needsPWAProtocol() {
        return offersCBP() || offersPWA() || offersCBPAndAIX75();
    }

    public boolean offersCBP() {
        return offersCBP;
    }

    public boolean offersPWA() {
        return offersPWA;
    }

    public boolean offersCBPAndAIX75() {
        return offersCBPAndAIX75;
    }

}
