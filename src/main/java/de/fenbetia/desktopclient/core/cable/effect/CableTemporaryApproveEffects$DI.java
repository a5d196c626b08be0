package de.fenbetia.desktopclient.core.cable.effect;

import de.fenbetia.dc.commons.api.IConnectionApprovalHandler;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

/**
 * Dependency Injection builder for CableTemporaryApproveEffects.
 * <p>
 * This class provides the DI configuration metadata for type CableTemporaryApproveEffects.
 */
@Generated("io.avaje.inject.generator")
public final class CableTemporaryApproveEffects$DI {

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(CableTemporaryApproveEffects.class, EffectCreator.class, IConnectionApprovalHandler.class)) {
      var element = new CableTemporaryApproveEffects(
        builder.get(Store.class, "!store")
      );
      var element$ = builder.register(element);
      builder.addPostConstruct(element$::setup);
    }
  }
}
