/*
 * Persisted, immutable record of whether the job-list section for one job stage is expanded.
 * with() returns an altered copy built from toBuilder(), leaving the original as it was.
 */
package de.fenbetia.desktopclient.model.configuration;

import de.fenbetia.desktopclient.model.job.JobStage;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Entity
@JsonDeserialize(builder = JobListSectionConfiguration.JobListSectionConfigurationBuilder.class)
public class JobListSectionConfiguration {
	/**
	 * The stage is the primary key, so each stage has at most one stored record.
	 */
	@Id
	private final JobStage id;
	private final boolean expanded;

	public JobListSectionConfiguration with(final UnaryOperator<JobListSectionConfigurationBuilder> updater) {
		return updater.apply(toBuilder()).build();
	}

	/**
	 * Declared only to carry the Jackson annotation; Lombok fills in the builder's body.
	 */
	@SuppressWarnings("WeakerAccess")
	@JsonPOJOBuilder(withPrefix = "")
	public static class JobListSectionConfigurationBuilder {
	}
}
