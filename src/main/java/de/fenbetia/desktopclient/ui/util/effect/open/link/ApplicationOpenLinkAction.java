/*
 * Action holding a link string to open, which the no-argument constructor leaves null.
 */
package de.fenbetia.desktopclient.ui.util.effect.open.link;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationOpenLinkAction extends SharedAction {

    public String link;

    public ApplicationOpenLinkAction() {
    }

    public ApplicationOpenLinkAction(String link) {
        this.link = link;
    }
}
