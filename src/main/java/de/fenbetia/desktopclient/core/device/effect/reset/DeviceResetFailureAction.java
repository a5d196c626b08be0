/*
 * Result of a failed reset, holding the exception message; it is turned into a generic error
 * dialog that does not display that message.
 */
package de.fenbetia.desktopclient.core.device.effect.reset;

import de.fenbetia.rx.models.SharedAction;

public class DeviceResetFailureAction extends SharedAction {

    public String errorMessage;

    public DeviceResetFailureAction() {
    }

    public DeviceResetFailureAction(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
