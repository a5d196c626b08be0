/*
 * Declares the MapStruct mappings that convert between the local PatientData and the PatientData
 * of the de.fenbetia.dc.ecg.gtm.domain package, in both directions. Sex is translated between the enum
 * and an integer code by the two named default methods.
 */
package de.fenbetia.desktopclient.model.patient;

import de.fenbetia.commons.ASCIIBeautifier;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

@Mapper(uses = { ASCIIBeautifier.class })
public interface PatientDataMapper {

    @Mappings({
        @Mapping(source = "firstName", target = "masterData.firstname"),
        @Mapping(source = "lastName", target = "masterData.lastname"),
        @Mapping(source = ".", target = "vitalParameter"),
        @Mapping(source = "sex", target = "vitalParameter.sex", qualifiedByName = "sexFromDC"),
    })
    PatientData fromDC(de.fenbetia.dc.ecg.gtm.domain.PatientData source);

    @Mappings({
        // Names pass through ASCIIBeautifier.ascii only on the way out; fromDC takes them
        // unchanged.
        @Mapping(source = "masterData.firstname", target = "firstName", qualifiedByName = "ascii"),
        @Mapping(source = "masterData.lastname", target = "lastName", qualifiedByName = "ascii"),
        @Mapping(source = "vitalParameter", target = "."),
        @Mapping(source = "vitalParameter.sex", target = "sex", qualifiedByName = "sexToDC"),
    })
    de.fenbetia.dc.ecg.gtm.domain.PatientData toDC(PatientData source);

    @Named("sexFromDC")
    default Sex sexFromDC(int sex) {
        // Codes other than 1 and 2, such as 0 or 9, become UNDEFINED, so a code of 9 comes back as
        // 0 after a round trip through sexToDC.
        return switch (sex) {
            case 1 -> Sex.MALE;
            case 2 -> Sex.FEMALE;
            default -> Sex.UNDEFINED;
        };
    }

    @Named("sexToDC")
    default int sexToDC(Sex sex) {
        if (sex == null) {
            return 0;
        }
        return switch (sex) {
            case FEMALE -> 2;
            case MALE -> 1;
            default -> 0;
        };
    }
}
