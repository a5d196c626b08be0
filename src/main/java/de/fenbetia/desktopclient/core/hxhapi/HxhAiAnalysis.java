/*
 * Immutable, JPA-embeddable value holding an analysis stage and its report info, created and
 * deserialized through the Lombok builder.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.desktopclient.core.hxhapi.report.HxhReportInfo;

import jakarta.persistence.Embeddable;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Embeddable
@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = HxhAiAnalysis.HxhAiAnalysisBuilder.class)
public class HxhAiAnalysis {

    private final HxhStage stage;
    /**
     * Builder.Default supplies an empty HxhReportInfo when the builder never sets one, so
     * deserialized JSON without this property still gets a non-null value.
     */
    @Builder.Default
    private final HxhReportInfo reportInfo = HxhReportInfo.builder().build();

    /**
     * Copies this instance into a builder, lets the caller change fields on it and builds a new
     * instance, leaving this one unchanged.
     */
    public HxhAiAnalysis with(UnaryOperator<HxhAiAnalysisBuilder> updater) {
        return updater.apply(this.toBuilder()).build();
    }

    public enum HxhStage {

        UPLOADING_GTM_FILE,

        UPLOAD_FAILED,

        WAITING_FOR_QUICK_VIEW,

        WAITING_FOR_REPORT,

        COMPLETED
    }

    /**
     * An empty prefix lets Jackson map JSON properties to Lombok's builder methods, whose names
     * match the fields without a "with" prefix.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class HxhAiAnalysisBuilder {
    }
}
