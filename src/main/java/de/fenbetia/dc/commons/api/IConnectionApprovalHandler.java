/*
 * Decides whether a discovered port may be watched and talked to.
 */
package de.fenbetia.dc.commons.api;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public interface IConnectionApprovalHandler<P> {

    boolean approve(ConnectionDescriptor<P> descriptor);

    /**
     * A port as offered for approval: its description (e.g. the USB product string), its system
     * path and the port itself.
     */
    @Getter
    @RequiredArgsConstructor
    class ConnectionDescriptor<P> {
        private final String identifier;
        private final String systemPath;
        private final P port;
    }
}
