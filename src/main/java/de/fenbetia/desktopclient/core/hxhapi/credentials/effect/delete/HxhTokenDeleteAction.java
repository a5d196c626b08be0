package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete;

import de.fenbetia.rx.models.SharedAction;

/**
 * User requested deletion of the persisted HxH token file.
 */
public class HxhTokenDeleteAction extends SharedAction {
}
