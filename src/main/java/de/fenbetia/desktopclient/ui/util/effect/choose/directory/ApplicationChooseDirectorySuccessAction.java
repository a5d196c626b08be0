/*
 * Action holding the chosen directory as a public, mutable string that the no-argument constructor
 * leaves null.
 */
package de.fenbetia.desktopclient.ui.util.effect.choose.directory;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationChooseDirectorySuccessAction extends SharedAction {

    public String directory;

    public ApplicationChooseDirectorySuccessAction() {
    }

    public ApplicationChooseDirectorySuccessAction(String directory) {
        this.directory = directory;
    }
}
