/*
 * Defines the shared shape of the integration cargo an entity stores: a lifecycle stage, the
 * moment it last changed, and a copy-with-new-stage operation that the GDT and HL7 implementations
 * provide. Jackson writes the concrete type name into the __type property and picks the
 * implementation from it when reading. Static helpers read the stage of possibly absent cargo and
 * decide which timestamp a stage update should carry, while a default method decides from the
 * stage alone whether a manual export is allowed.
 */
package de.fenbetia.desktopclient.core.integration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.fenbetia.desktopclient.core.integration.gdt.GdtIntegration;
import de.fenbetia.desktopclient.core.integration.hl7.Hl7Integration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.Instant;
import java.util.Set;

/**
 * Stored per-integration cargo on an entity. The shared lifecycle ({@link STAGE}) and when it last
 * changed live here; each implementation ({@link GdtIntegration}, {@link Hl7Integration}) adds what
 * it tracks itself. Serialised with a {@code __type} discriminator.
 */
@Embeddable
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "__type")
@JsonSubTypes({
        // The name values are what appears in the __type property of serialized cargo, so renaming
        // them stops already stored JSON from being read back into the right implementation.
        @JsonSubTypes.Type(value = GdtIntegration.class, name = GdtIntegration.TYPE_GDT),
        @JsonSubTypes.Type(value = Hl7Integration.class, name = Hl7Integration.TYPE_HL7)
})
public interface Integration extends Serializable {

    String TYPE_GDT = "GdtIntegration";
    String TYPE_HL7 = "Hl7Integration";

    /**
     * Where this entity's record sits in the integration lifecycle. The same lifecycle with the same
     * names for every integration.
     */
    enum STAGE {
        /** Not yet handled by this integration. */
        NOT_STARTED,

        /** Consumed by import. */
        FILE_IMPORTED,

        /** Preliminary result present, waiting for the final result. */
        WAITING_FOR_EXAMINATION,

        /** Complete result, ready to be exported. */
        READY_TO_EXPORT,

        /** Handed to the outgoing queue; delivery not yet confirmed. */
        EXPORT_QUEUED,

        /** Written to the file system. */
        EXPORTED,

        /** Legacy record stage. */
        @Deprecated CONSUMED,

        /** The lifecycle has ended. */
        FINISHED
    }

    /**
     * Stages from which a user may re-trigger the export manually.
     */
    Set<STAGE> MANUALLY_EXPORTABLE_STAGES =
            Set.of(
                    STAGE.READY_TO_EXPORT,
                    STAGE.EXPORT_QUEUED,
                    STAGE.EXPORTED,
                    STAGE.CONSUMED,
                    STAGE.FINISHED
            );

    /**
     * @return true when a user may re-trigger this integration manually from its current stage.
     */
    @JsonIgnore
    default boolean isManuallyExportable() {
        // Membership alone decides: READY_TO_EXPORT and every stage declared after it qualify,
        // including the deprecated CONSUMED, while NOT_STARTED, FILE_IMPORTED and
        // WAITING_FOR_EXAMINATION do not.
        return MANUALLY_EXPORTABLE_STAGES.contains(getStage());
    }

    /**
     * @return which integration dialect this cargo belongs to.
     */
    IntegrationMode mode();

    /**
     * @return current stage.
     */
    STAGE getStage();

    /**
     * @return when {@link #getStage()} last changed.
     */
    Instant getStageChangedAt();

    /**
     * Stage update preserving everything else.
     *
     * @param newStage new stage.
     * @return cargo with the new stage.
     */
    Integration withStage(STAGE newStage);

    /**
     * @param integration possibly absent cargo.
     * @return its current stage, or null when there is no cargo.
     */
    static STAGE stageOf(Integration integration) {
        // Lets callers read the stage of an entity that may carry no cargo without their own null
        // check.
        return integration == null ? null : integration.getStage();
    }

    /**
     * Re-saving cargo without a stage move keeps the stamp, an actual move stamps now.
     *
     * @param current current cargo.
     * @param newStage new stage.
     * @return keep current's stamp when the stage is unchanged, now otherwise.
     */
    static Instant stageChangeStamp(Integration current, STAGE newStage) {
        // Stages are enum constants, so == compares identity. Example: cargo at EXPORTED stamped
        // at T asked to move to EXPORTED keeps T, asked to move to FINISHED gets the current
        // instant. current must not be null.
        return current.getStage() == newStage ? current.getStageChangedAt() : Instant.now();
    }
}
