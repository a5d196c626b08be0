/*
 * Action reporting a completed update check; updateAvailable tells whether an update was found and
 * defaults to false without arguments.
 */
package de.fenbetia.desktopclient.core.update.effect.check;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateCheckSuccessAction extends SharedAction {

  public boolean updateAvailable;

  public ApplicationUpdateCheckSuccessAction() {

  }

  public ApplicationUpdateCheckSuccessAction(final boolean updateAvailable) {
    this.updateAvailable = updateAvailable;
  }
}
