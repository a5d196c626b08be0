/*
 * Immutable collection of ValidationProblem entries that is valid exactly when it holds none.
 * Adding a problem produces a new result and leaves this one unchanged; JPA and JSON handling work
 * as for ValidationProblem.
 */
package de.fenbetia.desktopclient.core.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;

import jakarta.persistence.Embeddable;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Embeddable
@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationResult.ValidationResultBuilder.class)
public class ValidationResult {
    /**
     * The default means a result built without problems holds an empty list, so it is valid and
     * withProblem has a list to extend.
     */
    @Builder.Default
    private final ImmutableList<ValidationProblem> problems = ImmutableList.of();

    @JsonIgnore
    public boolean isValid() {
        return problems.isEmpty();
    }

    public ValidationResult withProblem(ValidationProblem problem) {
        return toBuilder()
                .problems(problems.plus(problem))
                .build();
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationResultBuilder {
    }
}
