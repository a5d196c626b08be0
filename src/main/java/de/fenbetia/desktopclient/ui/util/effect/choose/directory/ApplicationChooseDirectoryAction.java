/*
 * Action holding a public, mutable directory string that the no-argument constructor leaves null.
 */
package de.fenbetia.desktopclient.ui.util.effect.choose.directory;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationChooseDirectoryAction extends SharedAction {

    public String directory;

    public ApplicationChooseDirectoryAction() {
    }

    public ApplicationChooseDirectoryAction(String directory) {
        this.directory = directory;
    }
}
