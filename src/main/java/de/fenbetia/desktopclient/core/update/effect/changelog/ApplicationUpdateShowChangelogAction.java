/*
 * Payload-free action that asks the update effects to show the changelog.
 */
package de.fenbetia.desktopclient.core.update.effect.changelog;

import de.fenbetia.rx.models.SharedAction;

public class ApplicationUpdateShowChangelogAction extends SharedAction {

}
