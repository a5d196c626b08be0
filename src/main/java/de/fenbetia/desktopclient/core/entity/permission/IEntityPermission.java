/*
 * The @JsonCreator factory lets Jackson turn a plain string into a permission by looking the name
 * up in EntityPermissionRegistry.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import com.fasterxml.jackson.annotation.JsonCreator;

public interface IEntityPermission {

    @JsonCreator
    @SuppressWarnings("unused")
    static IEntityPermission of(String name) {
        return EntityPermissionRegistry.of(name);
    }

}
