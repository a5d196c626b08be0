/*
 * Holds the client's persisted settings as one immutable object. Instances come only from the
 * Lombok super-builder: builder() presets the fixed id, and with() derives changed copies through
 * toBuilder(). Jackson deserializes through the same builder, so a field missing from the JSON
 * keeps its @Builder.Default value. Integration queries all go through getActiveIntegrations(),
 * which turns a null set into an empty one.
 */
package de.fenbetia.desktopclient.model.configuration;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.depositbox.DepositableObject;
import de.fenbetia.depositbox.ModelVersion;
import de.fenbetia.desktopclient.core.entity.permission.AccessControl;
import de.fenbetia.desktopclient.core.integration.gdt.GdtSettings;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7Settings;
import de.fenbetia.flow.processors.annotations.sdk.GenerateMerger;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;

import java.util.Locale;
import java.util.UUID;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@SuppressWarnings("WeakerAccess")
@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
@GenerateMerger
@JsonDeserialize(builder = ClientConfiguration.ClientConfigurationBuilderImpl.class)
@ModelVersion(7)
@Entity
public class ClientConfiguration extends DepositableObject {
	/**
	 * builder() passes this to id(), so every configuration built that way shares the same id.
	 */
	public static final String CLIENT_CONFIGURATION_ID = "Configuration";

	/**
	 * The default draws a fresh random UUID each time a builder is built without a value, while
	 * toBuilder() carries the existing id over, so with() keeps it stable.
	 */
	@AccessControl
	@Builder.Default
	@Getter
	private final String installationId = UUID.randomUUID().toString();
	/**
	 * No Lombok getter is generated; the hand-written getter below returns an empty set instead of
	 * null.
	 */
	@AccessControl
	@Builder.Default
	@ElementCollection
	private final ImmutableSet<IntegrationMode> activeIntegrations = ImmutableSet.of();
	@AccessControl
	@Builder.Default
	@Embedded
	@Getter
	private final GdtSettings gdtSettings = GdtSettings.builder().build();
	@AccessControl
	@Builder.Default
	@Embedded
	@Getter
	private final Hl7Settings hl7Settings = Hl7Settings.builder().build();
	@AccessControl
	@Builder.Default
	@Getter
	@ElementCollection
	private final ImmutableSet<String> iemCablePorts = ImmutableSet.of();
	@AccessControl
	@Builder.Default
	@Getter
	@ElementCollection
	private final ImmutableSet<String> blacklistedPorts = ImmutableSet.of();

	/**
	 * The default is the tag for English/US, "en-US".
	 */
	@AccessControl
	@Builder.Default
	@Getter
	private final String language = Locale.of("en", "US").toLanguageTag();
	/**
	 * Jackson accepts either "jobDataPath" or "dataPath" as the key; with no default this stays
	 * null unless it is set.
	 */
	@Getter
	@AccessControl
	@JsonAlias("dataPath")
	private final String jobDataPath;

	@AccessControl
	@Getter
	private final String reportExportPath;

	/**
	 * Can be null; hasHxhToken() checks for that before calling isValid().
	 */
	@Embedded
	@Getter
	private final BlobFileReference hxhTokenBlob;


	/**
	 * Replaces Lombok's builder() so the id is preset; a caller can still override it with id().
	 */
	public static ClientConfigurationBuilder<?, ?> builder() {
		return new ClientConfigurationBuilderImpl().id(CLIENT_CONFIGURATION_ID);
	}

	/**
	 * Builds a new instance from a copy of this one and leaves this one unchanged; for example,
	 * config.with(b -> b.language("de-DE")) changes only the language.
	 */
	public ClientConfiguration with(final UnaryOperator<ClientConfigurationBuilder<?, ?>> updater) {
		return updater.apply(toBuilder()).build();
	}

	public boolean hasHxhToken() {
		return hxhTokenBlob != null && hxhTokenBlob.isValid();
	}

	public ImmutableSet<IntegrationMode> getActiveIntegrations() {
		return activeIntegrations == null ? ImmutableSet.of() : activeIntegrations;
	}

	@JsonIgnore
	public boolean isIntegrationActive(final IntegrationMode mode) {
		return getActiveIntegrations().contains(mode);
	}

	@JsonIgnore
	public boolean isExternallyDriven() {
		return !getActiveIntegrations().isEmpty();
	}

	/**
	 * The concrete subclass fixes the builder's generic self type for Jackson, and the empty
	 * prefix maps JSON keys straight onto the builder methods.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	static final class ClientConfigurationBuilderImpl extends ClientConfigurationBuilder<ClientConfiguration, ClientConfigurationBuilderImpl> {
	}
}
