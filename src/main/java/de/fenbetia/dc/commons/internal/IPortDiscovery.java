/*
 * Lists the ports a device family can be reached on. delta compares the ports found now, keyed by
 * system path, with those of the previous run: the result holds all present ports (keeping the
 * earlier instance of a port that is still there) and the paths of the ports that are gone.
 */
package de.fenbetia.dc.commons.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public interface IPortDiscovery<P extends IPhysicalPort> {

    DiscoveryResult<P> discover();

    default DiscoveryResult<P> delta(Map<String, P> foundByPath, List<P> previous) {
        List<P> ports = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (P port : previous) {
            if (foundByPath.containsKey(port.getSystemPortPath())) {
                ports.add(port);
            } else {
                removed.add(port.getSystemPortPath());
            }
        }
        foundByPath.forEach((path, port) -> {
            if (ports.stream().noneMatch(p -> p.getSystemPortPath().equals(path))) {
                ports.add(port);
            }
        });
        return new DiscoveryResult<>(ports, removed);
    }

    @Getter
    @RequiredArgsConstructor
    class DiscoveryResult<P> {
        /**
         * All ports present now.
         */
        private final List<P> ports;
        /**
         * System paths of the ports that disappeared since the previous run.
         */
        private final Collection<String> removedPorts;
    }
}
