/*
 * Immutable state of a GDT integration: its stage, the import and export files and when the stage
 * last changed. Every change builds a new copy through toBuilder, and the fields are marked JPA
 * @Transient.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Builder(toBuilder = true)
@Embeddable
@Jacksonized
public class GdtIntegration implements Integration {

    @Transient
    @Builder.Default
    private final STAGE stage = STAGE.NOT_STARTED;
    @Transient
    private final GdtImportFile importFile;
    @Transient
    private final GdtExportFile exportFile;
    @Transient
    private final Instant stageChangedAt;

    /**
     * The updater gets a builder prefilled from this instance and its result is built into a new
     * object.
     */
    public GdtIntegration with(UnaryOperator<GdtIntegrationBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }

    @Override
    public IntegrationMode mode() {
        return IntegrationMode.GDT;
    }

    /**
     * Integrations of any other type are returned unchanged.
     */
    public static Integration updated(Integration integration, UnaryOperator<GdtIntegrationBuilder> updater) {
        return integration instanceof GdtIntegration gdt
                ? gdt.with(updater)
                : integration;
    }

    @Override
    public GdtIntegration withStage(STAGE stage) {
        // The stamp is computed from this instance and the new stage before the copy is built.
        final Instant stamp = Integration.stageChangeStamp(this, stage);
        return with(g -> g
                .stage(stage)
                .stageChangedAt(stamp)
        );
    }

}
