/*
 * Immutable value describing an HL7-originated integration: the order's service, case and sender
 * metadata plus a processing stage and the time it last changed. It is embeddable in a persisted
 * entity, but stage and stage timestamp are transient and so are not stored with it. Every change
 * produces a new instance through the Lombok builder copy, and Jackson deserializes through the
 * same builder.
 */
package de.fenbetia.desktopclient.core.integration.hl7;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@Builder(toBuilder = true, builderClassName = "Hl7IntegrationBuilder", buildMethodName = "build")
@JsonDeserialize(builder = Hl7Integration.Hl7IntegrationBuilder.class)
@Embeddable
public class Hl7Integration implements Integration {

    /**
     * Defaults to NOT_STARTED whenever the builder leaves the stage unset, including on
     * deserialization.
     */
    @Transient
    @Builder.Default
    private final STAGE stage = STAGE.NOT_STARTED;

    @Transient
    private final Instant stageChangedAt;

    private final String orderNumber;
    private final String serviceCode;
    private final String serviceText;
    private final String caseNumber;
    private final String requestingApplication;
    private final String requestingFacility;
    private final String messageVersion;

    /**
     * Copies all fields into a fresh builder, lets the caller change some of them, and builds a
     * new instance; the receiver itself is never modified.
     */
    public Hl7Integration with(final UnaryOperator<Hl7IntegrationBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }

    @Override
    public IntegrationMode mode() {
        return IntegrationMode.HL7;
    }

    @Override
    public Hl7Integration withStage(final STAGE stage) {
        // The stamp is computed from this instance and the target stage before copying, so the new
        // instance carries the stage and its timestamp together.
        final Instant stamp = Integration.stageChangeStamp(this, stage);
        return with(h -> h.stage(stage).stageChangedAt(stamp));
    }

    /**
     * An empty prefix lets Jackson match JSON properties to builder methods named exactly like the
     * fields, such as orderNumber(...).
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class Hl7IntegrationBuilder {
    }
}
