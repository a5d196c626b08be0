/*
 * Holds a port's system path and optional USB vendor and product ids; other classes here identify
 * ports by system path alone.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.internal.IPhysicalPort;

/**
 * Physical port implementation for USB ports.
 */
public class USBPort implements IPhysicalPort {

    private String systemPortPath;

    private Integer vendorID;

    private Integer productId;

    /**
     * Vendor and product ids stay null with this constructor.
     */
    public USBPort(String systemPortPath) {
        this.systemPortPath = systemPortPath;
    }

    public USBPort(String systemPortPath, Integer vendorID, Integer productId) {
        this.systemPortPath = systemPortPath;
        this.vendorID = vendorID;
        this.productId = productId;
    }

    @Override
    public String getPortDescription() {
        // Always empty, since no description is kept.
        return "";
    }

    @Override
    public String getSystemPortPath() {
        return systemPortPath;
    }

    public Integer getVendorID() {
        return vendorID;
    }

    public Integer getProductId() {
        return productId;
    }

}
