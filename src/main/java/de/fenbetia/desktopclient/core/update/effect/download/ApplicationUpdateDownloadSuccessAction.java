/*
 * Action emitted after a successful download; criticalUpdate copies the service's flag and
 * defaults to false when built without arguments.
 */
package de.fenbetia.desktopclient.core.update.effect.download;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateDownloadSuccessAction extends SharedAction {

  public boolean criticalUpdate;

  public ApplicationUpdateDownloadSuccessAction(final boolean criticalUpdate) {

    this.criticalUpdate = criticalUpdate;
  }

  public ApplicationUpdateDownloadSuccessAction() {

  }


}
