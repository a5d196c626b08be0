/*
 * Immutable holder of a single installation id, created through a Lombok super-builder. Jackson
 * deserializes it through that same builder.
 */
package de.fenbetia.desktopclient.model.configuration;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@SuppressWarnings("WeakerAccess")
@Getter
@SuperBuilder(toBuilder = true)
@JsonDeserialize(builder = InstallationConfiguration.InstallationConfigurationBuilderImpl.class)
@Entity
public class InstallationConfiguration {
	private final String installationId;


	/**
	 * Fixes the generic self type so Jackson can create the builder, and the empty prefix matches
	 * JSON keys to the field-named methods.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	static final class InstallationConfigurationBuilderImpl extends InstallationConfigurationBuilder<InstallationConfiguration, InstallationConfigurationBuilderImpl> {
	}
}
