/*
 * Groups a patient's identifier, names and vital parameters into one immutable embeddable value.
 * The builder fills each part with an empty default, so a freshly built instance has an empty
 * identifier and empty nested objects rather than nulls. with() copies it through toBuilder() and
 * builds a changed instance.
 */
package de.fenbetia.desktopclient.model.patient;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Id;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@Builder(toBuilder = true)
@Jacksonized
public class PatientData {

    // Patient identifier
    @Id
    @AccessControl
    @Builder.Default
    private final String patientIdentifier = "";

    // Personal data of the patient
    @Embedded
    @AccessControl
    @Builder.Default
    private final MasterData masterData = MasterData.builder().build();

    // vital parameters of the patient
    @Embedded
    @AccessControl
    @Builder.Default
    private final VitalParameter vitalParameter = VitalParameter.builder().build();

    //---------------------------------------------------------------------------
    //-- Public  ------------------------------------------------------------
    //---------------------------------------------------------------------------
    // Returns a copy with the changes applied by the updater
    public PatientData with(UnaryOperator<PatientDataBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }
}
