package de.fenbetia.desktopclient.ui.application.effect.startup;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action indicating ui was initialized.
 */
public class UiInitializedAction extends SharedAction {
}
