/*
 * Has no fields, so the type alone marks a failed directory choice.
 */
package de.fenbetia.desktopclient.ui.util.effect.choose.directory;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationChooseDirectoryFailureAction extends SharedAction {

}
