/*
 * A shared action that carries the not-ready outcome of a settings read, keyed by connection UUID.
 * It is sent on every such read, so a device that stays not ready produces repeated actions.
 */
package de.fenbetia.desktopclient.core.device.effect.check.ready;

import de.fenbetia.rx.models.SharedAction;

/** Emitted by the HEART X device-readiness effect each time a settings
 *  read finds an ECG device NOT ready (recorder in POWER_ON_SELF_TEST or
 *  CHECK_MEASUREMENT).
 *  <ul>
 *      <li>Emitted by {@link DeviceReadyCheckEffects}</li>
 *  </ul>
 *
 *  {@link #connectionUuid} carries the connection UUID of the device
 *  that is not ready.                                                   */
public class DeviceNotReadyAction extends SharedAction {

    public String connectionUuid;

    /**
     * The no-argument constructor leaves connectionUuid null.
     */
    public DeviceNotReadyAction() {}

    public DeviceNotReadyAction(final String connectionUuid) {
        this.connectionUuid = connectionUuid;
    }
}
