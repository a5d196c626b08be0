package de.fenbetia.desktopclient.ui.interceptor;

import com.teamdev.jxbrowser.callback.Callback;
import com.teamdev.jxbrowser.callback.SyncCallback;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * The Dependency Injection Bean for StaticContentInterceptor
 * <p>
 * Controlling API for the {@link StaticContentInterceptor} Dependency Injection Bean.
 * It conveniently captures the default construction and configuration/dependency wiring logic
 * used to construct the target Dependency Injection Bean.
 * </p>
 *
 */
@Generated("io.avaje.inject.generator")
public final class StaticContentInterceptor$DI {

  public static final Type TYPE_SyncCallbackInterceptUrlRequestCallback_ParamsInterceptUrlRequestCallback_Response = new GenericType<SyncCallback<InterceptUrlRequestCallback.Params, InterceptUrlRequestCallback.Response>>(){}.type();

  /**
   * Context build method for StaticContentInterceptor.
   *
   * @param builder the dependency injection context builder
   */
  public static void build(final Builder builder) {
    if (builder.isBeanAbsent(StaticContentInterceptor.class, InterceptUrlRequestCallback.class, TYPE_SyncCallbackInterceptUrlRequestCallback_ParamsInterceptUrlRequestCallback_Response, SyncCallback.class, Callback.class)) {
      final var bean = new StaticContentInterceptor();
      builder.register(bean);
    }
  }

}
