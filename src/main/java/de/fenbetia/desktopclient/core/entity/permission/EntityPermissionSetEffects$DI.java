package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Generated Dependency Injection for bean <code>EntityPermissionSetEffects</code>
 */
@Generated("io.avaje.inject.generator")
public final class EntityPermissionSetEffects$DI  {

  public static void build(Builder __builder) {
    if (__builder.isBeanAbsent(EntityPermissionSetEffects.class, EffectCreator.class)) {
        EntityPermissionSetEffects bean = new EntityPermissionSetEffects(__builder.get(Store.class, "!store"), __builder.list(IEntityPermissionPolicy.class));
        EntityPermissionSetEffects $bean = __builder.register(bean);
        __builder.addPostConstruct($bean::setup);
    }
  }

}
