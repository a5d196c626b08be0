/*
 * Contract for computing an entity's EntityPermissionSet under a string identifier; the checked
 * exception lets an implementation refuse with a message.
 */
package de.fenbetia.desktopclient.core.entity.permission;

public interface IEntityPermissionPolicy<Entity, P extends Enum<P> & IEntityPermission> {

    String getIdentifier();

    EntityPermissionSet getPermissions(Entity entity) throws EntityAccessPolicyException;

    class EntityAccessPolicyException extends Exception {
        public EntityAccessPolicyException(String message) {
            super(message);
        }
    }
}
