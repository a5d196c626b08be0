/*
 * Action reporting a failed update check; error holds the exception message, or null with the
 * no-argument constructor.
 */
package de.fenbetia.desktopclient.core.update.effect.check;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateCheckFailureAction extends SharedAction {

  public String error;

  public ApplicationUpdateCheckFailureAction() {

  }

  public ApplicationUpdateCheckFailureAction(final String error) {

    this.error = error;
  }

}
