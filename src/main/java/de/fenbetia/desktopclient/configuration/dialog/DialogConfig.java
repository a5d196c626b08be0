/*
 * Holds a dialog's display settings as an immutable JPA entity. Every field is final with a
 * builder default, so instances come from the Lombok builder, and Jackson builds them from JSON
 * through that same builder.
 */
package de.fenbetia.desktopclient.configuration.dialog;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Getter
@Builder(toBuilder = true)
@Entity
@SuppressWarnings("SpellCheckingInspection")
@JsonDeserialize(builder = DialogConfig.DialogConfigBuilder.class)
public class DialogConfig
{
	/**
	 * Identifier of the dialog, a random uuid by default
	 */
	@Id
	@Builder.Default
	private final String uuid = UUID.randomUUID().toString();

	/**
	 * Whether or not an outside click will close the dialog
	 */
	@Builder.Default
	private final boolean disableClose = true;

	/**
	 * Defines whether the focus should be put on the dialog by default
	 */
	@Builder.Default
	private final boolean autoFocus = true;

	/**
	 * Aria role of the dialog, possible values: "dialog|alertdialog"
	 */
	@Builder.Default
	private final String role = "alertdialog";

	/**
	 * CSS class of the backdrop below the dialog
	 */
	@Builder.Default
	private final String backdropClass = "backdrop-dark";

	/**
	 * Sizes are CSS length strings; a builder that leaves them unset yields 400px by 500px.
	 */
	@Builder.Default
	private final String width = "400px";
	@Builder.Default
	private final String height = "500px";

	/**
	 * An empty prefix lets Jackson match each JSON property to the builder method of the same
	 * name, such as width(String), and then call build(); Lombok generates the methods.
	 */
	@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
	public static class DialogConfigBuilder
	{
	}
}
