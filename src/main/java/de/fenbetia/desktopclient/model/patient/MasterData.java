/*
 * Holds a patient's first and last name as an immutable embeddable value, built through a builder
 * that Jackson also uses. with() returns an altered copy and leaves the original unchanged.
 */
package de.fenbetia.desktopclient.model.patient;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;

import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Embeddable
@Builder(toBuilder = true)
@Jacksonized
public class MasterData {

    /**
     * No default is given, so a builder that omits a name leaves it null.
     */
    @AccessControl
    private final String firstname;
    @AccessControl
    private final String lastname;

    //---------------------------------------------------------------------------
    //-- Public  ------------------------------------------------------------
    //---------------------------------------------------------------------------
    // Returns a copy with the changes applied by the updater
    public MasterData with(UnaryOperator<MasterDataBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }
}
