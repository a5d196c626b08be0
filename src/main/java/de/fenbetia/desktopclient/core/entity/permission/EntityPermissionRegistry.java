/*
 * Maps permission names to constants from both the generic permission enum and the job permission
 * enum. This lets names be turned back into IEntityPermission values.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.desktopclient.job.JobPermission;

import java.util.List;

public final class EntityPermissionRegistry {

    private EntityPermissionRegistry() {
    }

    public static IEntityPermission of(String name) {
        return switch (name) {
            case "DELETE" -> EntityPermissionSet.Permission.DELETE;
            case "READ" -> EntityPermissionSet.Permission.READ;
            case "REWORK" -> JobPermission.REWORK;
            case "VALIDATE" -> JobPermission.VALIDATE;
            case "WRITE" -> EntityPermissionSet.Permission.WRITE;
            // Matching is exact and case-sensitive: "read" or any unlisted name throws
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unknown permission: " + name);
        };
    }

    public static List<IEntityPermission> all() {
        // Returns an unmodifiable list holding every permission that of accepts.
        return List.of(
                EntityPermissionSet.Permission.DELETE,
                EntityPermissionSet.Permission.READ,
                JobPermission.REWORK,
                JobPermission.VALIDATE,
                EntityPermissionSet.Permission.WRITE
        );
    }
}
