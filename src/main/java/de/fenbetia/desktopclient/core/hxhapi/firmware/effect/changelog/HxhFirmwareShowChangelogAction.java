package de.fenbetia.desktopclient.core.hxhapi.firmware.effect.changelog;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action to request the display of the firmware changelog.
 */
public class HxhFirmwareShowChangelogAction extends SharedAction {
}
