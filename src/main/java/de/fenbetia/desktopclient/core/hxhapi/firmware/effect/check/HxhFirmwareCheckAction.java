package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action to trigger a check for firmware updates.
 */
public class HxhFirmwareCheckAction extends SharedAction {
}
