package de.fenbetia.desktopclient.ui.application.effect.startup;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action indicating application startup.
 */
public class ApplicationStartupAction extends SharedAction {
}
