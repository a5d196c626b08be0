package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import de.fenbetia.rx.models.SharedAction;

/**
 * System requested to test the HxH connection with current credentials.
 */
public class HxhConnectionTestAction extends SharedAction {
}
