/*
 * Persisted sort setting for one job stage's table, keyed by that stage, immutable and changed
 * only through copies returned by with.
 */
package de.fenbetia.desktopclient.model.configuration;

import de.fenbetia.desktopclient.model.job.JobStage;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@Entity
@Builder(toBuilder = true)
@Jacksonized
public class TableSortConfiguration {
    /**
     * The stage is the primary key, so at most one sort row exists per stage.
     */
    @Id private final JobStage id;

    /**
     * Stored as the constant name, so reordering the enum constants does not change what stored
     * rows mean.
     */
    @Enumerated(EnumType.STRING)
    private final SortDirectionId sortDirectionId;

    @Enumerated(EnumType.STRING)
    private final SortColumn sortColumn;

    public TableSortConfiguration with(UnaryOperator<TableSortConfigurationBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }

    public enum SortDirectionId { ASC, DESC, NONE }

    public enum SortColumn {
        FIRST_NAME,
        LAST_NAME,
        DATE_OF_BIRTH,
        DURATION,
        SCHEDULED_FOR,
        TIME_ELAPSED_SINCE_SENT_TO_DEVICE,
        PERFORMED_ON,
        JOB_TYPE,
        PATIENT_IDENTIFIER;
    }
}
