package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.rx.store.Feature;

import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.Generated;
import io.avaje.inject.spi.GenericType;

import java.lang.reflect.Type;

@Generated("io.avaje.inject.generator")
public final class HxhFeature$DI {
    public static final Type TYPE_FeatureHxhState = new GenericType<Feature<HxhState>>(){}.type();

    public static void build(Builder builder) {
        if (builder.isBeanAbsent("Hxh", HxhFeature.class, TYPE_FeatureHxhState, Feature.class)) {
            var bean = new HxhFeature();
            builder.register(bean);
        }
    }
}
