package de.fenbetia.desktopclient.ui.application.effect.restart;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action to request an application restart.
 */
public class ApplicationRestartRequestAction extends SharedAction {
}
