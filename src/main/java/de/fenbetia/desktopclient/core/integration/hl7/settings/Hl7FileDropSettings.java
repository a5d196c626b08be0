/*
 * Holds the file-drop directories as an immutable value that is embedded in a persisted entity and
 * can also be read from JSON. Instances are made through the Lombok builder, which Jackson uses
 * too. Changes are made by with(), which returns a new instance.
 */
package de.fenbetia.desktopclient.core.integration.hl7.settings;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * File-drop receiver configuration (used only when {@link Hl7Settings#getTransport()} is
 * {@code FILE_DROP}).
 */
@Embeddable
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@JsonDeserialize(builder = Hl7FileDropSettings.Hl7FileDropSettingsBuilder.class)
public class Hl7FileDropSettings implements Serializable {

    @AccessControl
    private final String importDirectory;

    @AccessControl
    private final String exportDirectory;


    @AccessControl
    private final String quarantineDirectory;

    /**
     * Directory for referenced documents; only validated when {@link Hl7Settings#getDocumentMode()}
     * is {@code REFERENCE}.
     */
    @AccessControl
    private final String documentReferenceDirectory;


    /**
     * Builder.Default keeps 1000 when the builder leaves this field unset instead of defaulting to
     * 0. Transient keeps it out of the persisted columns.
     */
    @Builder.Default
    @Transient // Not persisted.
    @AccessControl
    private final long importDirectoryPollingInterval = 1000L;

    /**
     * Copies every field into a builder, lets the caller change some of them, and builds a new
     * instance; for example with(b -> b.exportDirectory(path)).
     */
    public Hl7FileDropSettings with(UnaryOperator<Hl7FileDropSettingsBuilder> updater) {
        return updater.apply(this.toBuilder()).build();
    }

    /**
     * The empty body exists only for the annotation, which lets Jackson call Lombok's unprefixed
     * builder setters and then build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class Hl7FileDropSettingsBuilder {
    }

}
