/*
 * Base for entity permission policies that only supplies a logger, named through getClass after
 * the concrete subclass.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.rx.state.IEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntityPermissionPolicy<Entity extends IEntity, P extends Enum<P> & IEntityPermission>
        implements IEntityPermissionPolicy<Entity, P> {
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());
}
