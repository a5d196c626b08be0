/*
 * Carries no data; the effect reads the selected job and connected devices from store state.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.rx.models.SharedAction;

/**
 * Action triggered to prepare the currently selected Job.
 */
public class DevicePrepareSelectedJobAction extends SharedAction {
  public DevicePrepareSelectedJobAction() {
    super();
  }
}
