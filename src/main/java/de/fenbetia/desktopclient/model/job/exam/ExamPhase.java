/*
 * Holds one phase of an examination: a phase type and its length, embedded in a persisted entity
 * and read from JSON through the builder. Instances never change. with() copies the fields into a
 * builder, lets the caller adjust it and builds a new phase. Equality and hash code use both
 * fields.
 */
package de.fenbetia.desktopclient.model.job.exam;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.io.Serializable;
import java.time.Duration;
import java.util.function.UnaryOperator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@SuperBuilder(toBuilder = true)
@Jacksonized
@EqualsAndHashCode
public class ExamPhase implements Serializable {

    /**
     * Stored by constant name, so renaming an ExamPhaseType constant breaks reading existing rows,
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private final ExamPhaseType phaseType;

    @AccessControl
    private final Duration duration;

    //---------------------------------------------------------------------------
    //-- Public  ------------------------------------------------------------
    //---------------------------------------------------------------------------
    // Returns a copy with the changes applied by the updater
    public ExamPhase with(UnaryOperator<ExamPhaseBuilder<?, ?>> updater) {
        return updater.apply(toBuilder()).build();
    }
}
