/*
 * A port through which a device can be reached, identified by its system path.
 */
package de.fenbetia.dc.commons.internal;

import org.slf4j.Logger;

public interface IPhysicalPort {

    String getPortDescription();

    String getSystemPortPath();

    default void log(Logger logger) {
        logger.trace("Port {} ({})", getSystemPortPath(), getPortDescription());
    }
}
