/*
 * Failure action for a connection test, carrying a short error text and a separate technical
 * detail text; the no-argument constructor leaves both public fields null.
 */
package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import de.fenbetia.rx.models.SharedAction;

/**
 * Connection test failed.
 */
public class HxhConnectionTestFailureAction extends SharedAction {
    public String error;
    public String technicalDetails;

    public HxhConnectionTestFailureAction() {
    }

    public HxhConnectionTestFailureAction(String error, String technicalDetails) {
        this.error = error;
        this.technicalDetails = technicalDetails;
    }
}
