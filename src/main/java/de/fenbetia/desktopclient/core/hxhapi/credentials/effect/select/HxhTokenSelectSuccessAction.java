package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when token file has been successfully persisted to disk.
 */
public class HxhTokenSelectSuccessAction extends SharedAction {
    // No payload needed
}
