package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import de.fenbetia.rx.models.SharedAction;

/**
 * Connection test succeeded.
 */
public class HxhConnectionTestSuccessAction extends SharedAction {
}
