/*
 * A device operation: its name, the device information property it reads (null if none) and how a
 * converted reply is written into the device information (null if not at all).
 */
package de.fenbetia.dc.commons.api.driver;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;

import java.util.function.BiConsumer;

public interface Operation {

    String getOperation();

    String getDeviceInformationPropertyPath();

    BiConsumer<AbstractDeviceInformation, Object> getDeviceInformationUpdater();
}
