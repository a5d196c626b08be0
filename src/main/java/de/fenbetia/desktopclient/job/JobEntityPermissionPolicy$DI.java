package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.core.entity.permission.AbstractEntityPermissionPolicy;
import de.fenbetia.desktopclient.core.entity.permission.IEntityPermissionPolicy;
import de.fenbetia.desktopclient.model.job.Job;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

/**
 * Bean Builder for {@link JobEntityPermissionPolicy}.
 */
@Generated("io.avaje.inject.generator")
public final class JobEntityPermissionPolicy$DI {

  public static final Type TYPE_AbstractEntityPermissionPolicyJobJobPermission =
    new GenericType<AbstractEntityPermissionPolicy<Job, JobPermission>>() {}.type();

  public static void build(Builder builder) {
    if (builder.isBeanAbsent(JobEntityPermissionPolicy.class, TYPE_AbstractEntityPermissionPolicyJobJobPermission, AbstractEntityPermissionPolicy.class, IEntityPermissionPolicy.class)) {
      JobEntityPermissionPolicy bean = new JobEntityPermissionPolicy();
      builder.register(bean);
    }
  }
}
