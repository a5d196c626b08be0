package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Generated Dependency Injection for bean <code>EntityPermissionFeature</code>
 */
@Generated("io.avaje.inject.generator")
public final class EntityPermissionFeature$DI  {

  /** Qualifier Entity permission feature */
  private static final String Q_FeatureEntityPermissionStateEntityPermission = "EntityPermission";
  public static final Type TYPE_FeatureEntityPermissionState = new GenericType<Feature<EntityPermissionState>>(){}.type();

  public static void build(Builder __builder) {
    if (__builder.isBeanAbsent(Q_FeatureEntityPermissionStateEntityPermission, EntityPermissionFeature.class, TYPE_FeatureEntityPermissionState, Feature.class)) {
        EntityPermissionFeature bean = new EntityPermissionFeature();
        __builder.register(bean);
    }
  }

}
