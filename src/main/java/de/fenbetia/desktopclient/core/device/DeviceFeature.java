/*
 * Registers the "device" slice of the store and its reducer, which turns device actions into new
 * DeviceState values. Each handler returns a fresh state built from the previous one, either by
 * inserting, removing or merging a Device. The prepare, settings-read and periodic-refresh
 * handlers all merge data into the matching stored device through Device.with, so its connection
 * UUID is kept. The entity class reported here lets the store know which type the slice holds.
 */
package de.fenbetia.desktopclient.core.device;

import de.fenbetia.desktopclient.core.device.effect.connect.DeviceConnectedAction;
import de.fenbetia.desktopclient.core.device.effect.connect.DeviceDisconnectedAction;
import de.fenbetia.desktopclient.core.device.effect.prepare.DevicePrepareSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.DeviceReadSettingsSuccessAction;
import de.fenbetia.desktopclient.core.device.effect.read.settings.PeriodicDeviceStatusRefreshSuccessAction;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

@Component
public class DeviceFeature extends Feature<DeviceState> {

    public DeviceFeature() {
        // The name under which this slice is registered; selectors reach it through DeviceState.
        super("device");

        // The handlers differ in how they treat a device that is not yet stored. A connection
        // upserts the action's device and a disconnection removes by connectionUuid. A prepare
        // success copies only the device information and returns the unchanged state when there is
        // no match. A settings read or a periodic refresh overwrites serial number, type and
        // information on a match and otherwise upserts the whole device.
        createReducer(
                DeviceState.initialState(),

                on(DeviceConnectedAction.class,
                   (state, action) -> (DeviceState) state.upsertAs(action.device)),

                on(DeviceDisconnectedAction.class,
                   (state, action) -> (DeviceState) state.removeOneAs(action.connectionUuid)),

                on(DevicePrepareSuccessAction.class,
                   (state, action) -> (DeviceState) state
                           .findAndUpdate(action.device, device -> device.with(d -> d.deviceInformation(action.device.getDeviceInformation())))
                           .orElse(state)),

                on(DeviceReadSettingsSuccessAction.class,
                   (state, action) -> (DeviceState) state
                           .findAndUpdate(action.device, device -> device.with(d -> d
                                   .serialNumber(action.device.getSerialNumber())
                                   .deviceType(action.device.getDeviceType())
                                   .deviceInformation(action.device.getDeviceInformation())))
                           .orElseGet(() -> (DeviceState) state.upsertAs(action.device))),

                on(PeriodicDeviceStatusRefreshSuccessAction.class,
                   (state, action) -> (DeviceState) state
                           .findAndUpdate(action.device, device -> device.with(d -> d
                                   .serialNumber(action.device.getSerialNumber())
                                   .deviceType(action.device.getDeviceType())
                                   .deviceInformation(action.device.getDeviceInformation())))
                           .orElseGet(() -> (DeviceState) state.upsertAs(action.device)))
        );
    }

    /**
     * Tells the store that this slice holds Device entities.
     */
    @Override
    public Class<?> getEntityClass() {
        return Device.class;
    }
}
