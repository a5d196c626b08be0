package de.fenbetia.desktopclient.core.device.manager.effect.start;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action indicating that {@link de.fenbetia.desktopclient.core.device.manager.DeviceManager#start()} was successful.
 */
public class DeviceManagerStartSuccessAction extends SharedAction {
}
