/*
 * Immutable record of one validation failure (code, message, property path), embeddable in JPA
 * entities and built through a Lombok builder that Jackson also uses for deserialization.
 */
package de.fenbetia.desktopclient.core.validation;

import jakarta.persistence.Embeddable;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Embeddable
@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationProblem.ValidationProblemBuilder.class)
public class ValidationProblem {
    private final String code;
    private final String message;
    private final String propertyPath;

    /**
     * The empty prefix maps JSON names such as propertyPath straight onto the builder's methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationProblemBuilder {
    }
}
