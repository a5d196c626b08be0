/*
 * A shared action that carries the ready outcome of a settings read, keyed by connection UUID. It
 * is sent on every read of a ready ECG device, not only when readiness changes.
 */
package de.fenbetia.desktopclient.core.device.effect.check.ready;

import de.fenbetia.rx.models.SharedAction;

/** Emitted by the HEART X device-readiness effect on any observed
 *  {@link de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction}
 *  for an ECG device that is ready.
 *  <ul>
 *      <li>Emitted by {@link DeviceReadyCheckEffects}</li>
 *  </ul>
 *
 *  {@link #connectionUuid} carries the connection UUID of the device
 *  that signalled ready.                                                */
public class DeviceReadyAction extends SharedAction {

    public String connectionUuid;

    /**
     * The no-argument constructor leaves connectionUuid null.
     */
    public DeviceReadyAction() {}

    public DeviceReadyAction(final String connectionUuid) {
        this.connectionUuid = connectionUuid;
    }
}
