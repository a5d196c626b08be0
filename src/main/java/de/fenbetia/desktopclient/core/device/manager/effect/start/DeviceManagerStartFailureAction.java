package de.fenbetia.desktopclient.core.device.manager.effect.start;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action indicating that {@link de.fenbetia.desktopclient.core.device.manager.DeviceManager#start()} failed.
 */
public class DeviceManagerStartFailureAction extends SharedAction {
}
