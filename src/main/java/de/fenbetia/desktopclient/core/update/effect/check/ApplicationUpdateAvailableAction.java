/*
 * Action announcing an update, which UpdateEffects answers with a download; newVersion stays null
 * with the no-argument constructor.
 */
package de.fenbetia.desktopclient.core.update.effect.check;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateAvailableAction extends SharedAction {

  public String newVersion;

  public ApplicationUpdateAvailableAction(final String newVersion) {

    this.newVersion = newVersion;
  }

  public ApplicationUpdateAvailableAction() {

  }
}
