/*
 * Action that carries a set of feature keys, stored as given and never copied.
 */
package de.fenbetia.rx.store.action;

import de.fenbetia.rx.models.Action;

import java.util.Set;

public class UpdateReducersAction extends Action {
    public Set<String> featureKeys;

    public UpdateReducersAction(Set<String> featureKeys) {
        this.featureKeys = featureKeys;
    }
}
