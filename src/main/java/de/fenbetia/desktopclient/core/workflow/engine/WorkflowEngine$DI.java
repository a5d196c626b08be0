package de.fenbetia.desktopclient.core.workflow.engine;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
public final class WorkflowEngine$DI {

  public static void build(Builder builder) {
    // runtime dependency checks
    if (builder.isBeanAbsent(WorkflowEngine.class)) {
      final var bean = new WorkflowEngine(builder.get(WorkflowActionFactory.class, "!actionFactory"));
      builder.register(bean);
    }
  }
}
