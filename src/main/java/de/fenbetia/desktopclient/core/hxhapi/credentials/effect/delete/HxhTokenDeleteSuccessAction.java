package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete;

import de.fenbetia.rx.models.SharedAction;

/**
 * On-disk token file was successfully deleted.
 */
public class HxhTokenDeleteSuccessAction extends SharedAction {
}
