/*
 * An action that is shared with the web page: BridgeEffects sends it to the page as JSON, and the
 * page sends it back by its registered type.
 */
package de.fenbetia.rx.models;

public class SharedAction extends Action {

    public SharedAction() {
    }
}
