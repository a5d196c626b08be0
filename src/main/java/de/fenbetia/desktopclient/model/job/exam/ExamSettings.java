/*
 * Common view of the settings of every examination kind, exposing its job type and its list of
 * phases.
 */
package de.fenbetia.desktopclient.model.job.exam;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.fenbetia.desktopclient.model.job.JobType;

import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.List;

/**
 * Settings for an arbitrary examination
 */
@Embeddable
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "__type")
@JsonSubTypes({
    // JSON carries the concrete class in the __type property using these names, so a new
    // implementation must be registered here or reading it fails.
    @JsonSubTypes.Type(value = AbpmExamSettings.class, name = "AbpmExamSettings"),
    @JsonSubTypes.Type(value = EcgExamSettings.class, name = "EcgExamSettings")
})
public interface ExamSettings extends Serializable {

    //---------------------------------------------------------------------------
    //-- Public  ------------------------------------------------------------
    //---------------------------------------------------------------------------
    JobType getExamType();

    // The wildcard lets each implementation return a list of its own ExamPhase subtype.
    List<? extends ExamPhase> getPhases();
}
