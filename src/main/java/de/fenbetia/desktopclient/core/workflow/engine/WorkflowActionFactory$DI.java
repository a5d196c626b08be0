package de.fenbetia.desktopclient.core.workflow.engine;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class WorkflowActionFactory$DI {

  public static void build(Builder builder) {
    // runtime dependency checks
    if (builder.isBeanAbsent(WorkflowActionFactory.class)) {
      final var bean = new WorkflowActionFactory();
      builder.register(bean);
    }
  }

}
