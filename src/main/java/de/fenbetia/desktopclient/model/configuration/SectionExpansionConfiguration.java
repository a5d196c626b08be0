/*
 * Holds, for each job stage, whether its job-list section is expanded, as an immutable value
 * embedded in a persisted entity and built or deserialized through a Lombok builder. Lookups scan
 * the list for the stage, and changes never mutate it but return a copy made via toBuilder with a
 * rebuilt list.
 */
package de.fenbetia.desktopclient.model.configuration;

import static de.fenbetia.desktopclient.model.job.JobStage.COMPLETED;
import static de.fenbetia.desktopclient.model.job.JobStage.DEVICE_PREPARED;
import static de.fenbetia.desktopclient.model.job.JobStage.READY_FOR_ASSIGNMENT;
import static de.fenbetia.desktopclient.model.job.JobStage.WAITING_FOR_REPORT;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.model.job.JobStage;

import jakarta.persistence.Embeddable;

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
public class SectionExpansionConfiguration {
    /**
     * Defaults to all four stages expanded; a builder, and so JSON that lacks this field, gets
     * this list unless one is set explicitly.
     */
    @Builder.Default
    private final ImmutableList<JobListSectionConfiguration> jobListSectionConfigurations = ImmutableList.of(
            JobListSectionConfiguration.builder().id(READY_FOR_ASSIGNMENT).expanded(true).build(),
            JobListSectionConfiguration.builder().id(DEVICE_PREPARED).expanded(true).build(),
            JobListSectionConfiguration.builder().id(WAITING_FOR_REPORT).expanded(true).build(),
            JobListSectionConfiguration.builder().id(COMPLETED).expanded(true).build()
    );

    /**
     * Matches by enum identity and returns the first hit; a stage absent from the list, such as
     * one dropped from stored data, raises IllegalArgumentException.
     */
    public JobListSectionConfiguration getConfigurationFor(JobStage sectionId) {
        return jobListSectionConfigurations.stream()
                .filter(c -> c.getId() == sectionId)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown section id: " + sectionId));
    }

    /**
     * Rebuilds the list in its original order, changing only entries whose id matches; an unknown
     * stage yields an equal copy rather than an error.
     */
    public SectionExpansionConfiguration updateFor(JobStage sectionId, boolean expanded) {
        return toBuilder()
                .jobListSectionConfigurations(jobListSectionConfigurations.stream()
                        .map(c -> c.getId() == sectionId ? c.with(jc -> jc.expanded(expanded)) : c)
                        .collect(ImmutableList.collector()))
                .build();
    }

    public SectionExpansionConfiguration with(UnaryOperator<SectionExpansionConfigurationBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }
}
