/*
 * Holds a patient's birth date, sex, weight and height as an immutable embeddable value whose
 * builder a subclass can extend. with() copies it through toBuilder() into a changed instance.
 * getAge() derives the age from the birth date each time it is called instead of storing it.
 */
package de.fenbetia.desktopclient.model.patient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@SuperBuilder(toBuilder = true)
@Jacksonized
public class VitalParameter {

    //---------------------------------------------------------------
    //-- Fields  ------------------------------------------------
    @AccessControl
    private final LocalDate dateOfBirth; // Birthday of the patient
    /**
     * Sex is FEMALE when the builder never sets it, and it is stored by constant name.
     */
    @AccessControl
    @Enumerated(EnumType.STRING)
    @Builder.Default
    private final Sex sex = Sex.FEMALE; // Gender of the patient
    /**
     * These are Integer rather than int, so an unknown weight or height stays null.
     */
    @AccessControl
    private final Integer weight; // weight of the patient
    @AccessControl
    private final Integer height; // height of the patient

    //---------------------------------------------------------------------------
    //-- Public  ------------------------------------------------------------
    //---------------------------------------------------------------------------
    // Returns a copy with the changes applied by the updater
    public VitalParameter with(UnaryOperator<VitalParameterBuilder<?,?>> updater) {
        return updater.apply(toBuilder()).build();
    }

    // Age in full years, or null if the date of birth is unknown
    @JsonIgnore
    public Integer getAge() {
        // YEARS.between counts only completed years up to today's date on the system clock.
        // Someone whose 30th birthday is tomorrow gets 29, and gets 30 from that day on. The long
        // result is then narrowed to int.
        return dateOfBirth != null ? Long.valueOf(ChronoUnit.YEARS.between(dateOfBirth, LocalDate.now())).intValue() : null;
    }
}
