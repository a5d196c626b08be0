package de.fenbetia.desktopclient.core.hxhapi.credentials.effect.unavailable;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when credentials file was not found on disk.
 */
public class HxhCredentialsNotAvailableAction extends SharedAction {
    // No payload needed
}
