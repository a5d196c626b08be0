/*
 * Pacing of commands: the minimal gap before a command and how long to wait for its reply, both
 * in milliseconds, per device profile and operation.
 */
package de.fenbetia.dc.commons.api;

import de.fenbetia.dc.commons.api.driver.Operation;

public interface ITimingProvider {

    long getGap(DeviceProfile profile, Operation operation);

    int getTimeout(DeviceProfile profile, Operation operation);
}
