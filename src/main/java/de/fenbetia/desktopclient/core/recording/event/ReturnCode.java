/*
 * Immutable description of a measurement return code, created through a Lombok builder that
 * Jackson also uses to deserialize it, and stored embedded inside JPA entities. Equality and hash
 * code look only at the numeric code, so two instances with the same code but different
 * descriptions or flags count as equal. The three boolean flags are false unless they are set on
 * the builder.
 */
package de.fenbetia.desktopclient.core.recording.event;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Measurement return code, identified by its numeric code.
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode(of = "code")
@Embeddable
@JsonDeserialize(builder = ReturnCode.ReturnCodeBuilder.class)
public class ReturnCode {
    
    public enum Type {
        ERROR,
        USER_ACTION,
        SOFTWARE_ACTION,
        UNDEFINED,
        INVALID
    }
    
    private final int code;

    private final String errorCode;

    private final String description;

    /**
     * Persisted as the constant's name, so renaming a Type constant stops existing stored values
     * from mapping back.
     */
    @Enumerated(EnumType.STRING)
    private final Type type;

    /**
     * True if the measurement belonging to that code is a PWA measurement.
     * False if the measurement belonging to the {@link #getCode()} is a haemodynamic measurement
     */
    @Builder.Default
    private final boolean pwaRelated = false;

    /**
     * If the code is associated with a measurement this is true.
     */
    @Builder.Default
    private final boolean measurementPresent = false;

    /**
     * True if a PWA error has occurred and a measurement exists
     */
    @Builder.Default
    private final boolean pwaError = false;

    /**
     * Completed by Lombok; configured so Jackson uses the un-prefixed builder setters.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ReturnCodeBuilder {
    }

}
