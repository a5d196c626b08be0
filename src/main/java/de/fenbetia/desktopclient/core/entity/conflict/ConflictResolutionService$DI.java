package de.fenbetia.desktopclient.core.entity.conflict;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Generated Dependency Injection for bean <code>ConflictResolutionService</code>
 */
@Generated("io.avaje.inject.generator")
public final class ConflictResolutionService$DI  {

  public static void build(Builder __builder) {
    if (__builder.isBeanAbsent(ConflictResolutionService.class)) {
        ConflictResolutionService bean = new ConflictResolutionService();
        __builder.register(bean);
    }
  }

}
