/*
 * Gives access to the registered device adapters, keyed by adapter key.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.internal.IDeviceAdapter;

import java.util.Map;

public interface IDeviceAdapterRepository {

    Map<String, IDeviceAdapter> getAdapters();
}
