/*
 * Approves only ports whose system path begins with one of the known prefixes.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Approval handler implementation to eliminate serial ports from the list of active or attached ports.
 */
public class USBApprovalHandler implements IConnectionApprovalHandler<USBPort> {

    /**
     * Matching against these prefixes is case-sensitive.
     */
    private Set<String> prefixes = Set.of("@ECG-GTM_");

    @Override
    public boolean approve(ConnectionDescriptor<USBPort> descriptor) {
        // Null and empty paths are rejected before prefix matching.
        if (StringUtils.isEmpty(descriptor.getSystemPath())) {
            return false;
        }
        return prefixes.stream().anyMatch(prefix -> descriptor.getSystemPath().startsWith(prefix));
    }
}
