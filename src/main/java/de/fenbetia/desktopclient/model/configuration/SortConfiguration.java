/*
 * Holds the sort column and direction for each job stage's table as an immutable value embedded in
 * a persisted entity. The defaults cover four stages, mergeWith overlays entries received from
 * elsewhere, getConfigurationFor reads one stage, and updateFor and with return modified copies.
 * Callers must keep the returned instance, because the fields are final and never change.
 */
package de.fenbetia.desktopclient.model.configuration;

import static de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortColumn.PERFORMED_ON;
import static de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortColumn.SCHEDULED_FOR;
import static de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortColumn.TIME_ELAPSED_SINCE_SENT_TO_DEVICE;
import static de.fenbetia.desktopclient.model.configuration.TableSortConfiguration.SortDirectionId.ASC;
import static de.fenbetia.desktopclient.model.job.JobStage.COMPLETED;
import static de.fenbetia.desktopclient.model.job.JobStage.DEVICE_PREPARED;
import static de.fenbetia.desktopclient.model.job.JobStage.READY_FOR_ASSIGNMENT;
import static de.fenbetia.desktopclient.model.job.JobStage.WAITING_FOR_REPORT;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.model.job.JobStage;

import jakarta.persistence.Embeddable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@Embeddable
@Builder(toBuilder = true)
@Jacksonized
public class SortConfiguration {
    /**
     * Every default sorts ascending, and the two later stages both sort by PERFORMED_ON; a
     * builder, and so JSON without this field, starts from this list.
     */
    @Builder.Default
    private final ImmutableList<TableSortConfiguration> tableSortConfigurations = ImmutableList.of(
            TableSortConfiguration.builder()
                    .id(READY_FOR_ASSIGNMENT)
                    .sortColumn(SCHEDULED_FOR)
                    .sortDirectionId(ASC)
                    .build(),
            TableSortConfiguration.builder()
                    .id(DEVICE_PREPARED)
                    .sortColumn(TIME_ELAPSED_SINCE_SENT_TO_DEVICE)
                    .sortDirectionId(ASC)
                    .build(),
            TableSortConfiguration.builder()
                    .id(WAITING_FOR_REPORT)
                    .sortColumn(PERFORMED_ON)
                    .sortDirectionId(ASC)
                    .build(),
            TableSortConfiguration.builder()
                    .id(COMPLETED)
                    .sortColumn(PERFORMED_ON)
                    .sortDirectionId(ASC)
                    .build()
    );

    /**
     * Overlays incoming entries by stage: a stage already present keeps its position but takes the
     * incoming value, a new stage is appended, and among duplicates in incoming the last one wins.
     * For example, current [READY_FOR_ASSIGNMENT, DEVICE_PREPARED, WAITING_FOR_REPORT, COMPLETED]
     * merged with [COMPLETED', READY_FOR_ASSIGNMENT'] gives [READY_FOR_ASSIGNMENT',
     * DEVICE_PREPARED, WAITING_FOR_REPORT, COMPLETED']; an empty list gives the same entries, and
     * a null one throws NullPointerException.
     */
    public SortConfiguration mergeWith(List<TableSortConfiguration> incoming) {
        // LinkedHashMap keeps first-insertion order even when a key is overwritten, which is what
        // preserves the existing table order.
        Map<JobStage, TableSortConfiguration> byId = new LinkedHashMap<>();
        tableSortConfigurations.forEach(t -> byId.put(t.getId(), t));
        incoming.forEach(t -> byId.put(t.getId(), t));
        return toBuilder().tableSortConfigurations(ImmutableList.copyOf(byId.values())).build();
    }

    /**
     * Returns the first entry with an identical stage, or throws IllegalArgumentException if none
     * matches.
     */
    public TableSortConfiguration getConfigurationFor(JobStage tableId) {
        return tableSortConfigurations.stream()
                .filter(t -> t.getId() == tableId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown table id: " + tableId));
    }

    /**
     * Passes ImmutableList.replace a predicate on the stage and a function that sets both column
     * and direction on a copy of the entry via with.
     */
    public SortConfiguration updateFor(JobStage tableId, TableSortConfiguration.SortColumn column, TableSortConfiguration.SortDirectionId direction) {
        return toBuilder()
                .tableSortConfigurations(tableSortConfigurations.replace(
                        t -> t.getId() == tableId,
                        t -> t.with(tc -> tc.sortColumn(column).sortDirectionId(direction))
                ))
                .build();
    }

    public SortConfiguration with(UnaryOperator<SortConfigurationBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }
}
