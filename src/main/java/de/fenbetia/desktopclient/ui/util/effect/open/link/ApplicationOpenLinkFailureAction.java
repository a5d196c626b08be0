/*
 * Action holding the link string that could not be opened, left null by the no-argument
 * constructor.
 */
package de.fenbetia.desktopclient.ui.util.effect.open.link;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationOpenLinkFailureAction extends SharedAction {

    public String link;

    public ApplicationOpenLinkFailureAction() {
    }

    public ApplicationOpenLinkFailureAction(String link) {
        this.link = link;
    }
}
