/*
 * Carries no data; only its type signals the failed outcome.
 */
package de.fenbetia.desktopclient.core.entity.permission.effect.update;

import de.fenbetia.rx.models.SharedAction;

public class EntityPermissionSetUpdateFailedAction extends SharedAction {
}
