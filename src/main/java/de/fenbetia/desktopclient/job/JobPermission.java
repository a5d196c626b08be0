/*
 * Job-specific permission values, used through the IEntityPermission interface.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.entity.permission.IEntityPermission;

/**
 * Job specific permissions.
 */
public enum JobPermission implements IEntityPermission {
    VALIDATE,

    REWORK;
}
