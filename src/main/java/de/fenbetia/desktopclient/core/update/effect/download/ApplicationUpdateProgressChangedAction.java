/*
 * Action reporting the progress of the update download: messageKey names the step for the page's
 * translations, and progress is the percentage completed.
 */
package de.fenbetia.desktopclient.core.update.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateProgressChangedAction extends SharedAction {

  public String messageKey;
  public int progress;

  public ApplicationUpdateProgressChangedAction(final String messageKey, final int progress) {

    this.messageKey = messageKey;
    this.progress = progress;
  }

  public ApplicationUpdateProgressChangedAction() {

  }
}
