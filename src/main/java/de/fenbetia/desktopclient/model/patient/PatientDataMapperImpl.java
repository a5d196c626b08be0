/*
 * Converts patient records between the local immutable model and the mutable PatientData of
 * de.fenbetia.dc.ecg.gtm.domain. fromDC builds MasterData and VitalParameter from the flat source
 * through the protected helpers, then sets the identifier. toDC flattens the nested objects
 * through private accessors that return null when a nested part is missing. Both directions return
 * null for a null source.
 */
package de.fenbetia.desktopclient.model.patient;

import de.fenbetia.commons.ASCIIBeautifier;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class PatientDataMapperImpl implements PatientDataMapper {

    @Override
    public PatientData fromDC(de.fenbetia.dc.ecg.gtm.domain.PatientData source) {
        if ( source == null ) {
            return null;
        }

        PatientData.PatientDataBuilder patientData = PatientData.builder();

        // Every builder setter is called, so a null identifier or name from the source overrides
        // the defaults declared in PatientData.
        patientData.masterData( patientDataToMasterData( source ) );
        patientData.vitalParameter( patientDataToVitalParameter( source ) );
        patientData.patientIdentifier( source.getPatientIdentifier() );

        return patientData.build();
    }

    @Override
    public de.fenbetia.dc.ecg.gtm.domain.PatientData toDC(PatientData source) {
        if ( source == null ) {
            return null;
        }

        de.fenbetia.dc.ecg.gtm.domain.PatientData patientData = new de.fenbetia.dc.ecg.gtm.domain.PatientData();

        // Names go through ASCIIBeautifier.ascii before they reach the external object, as the
        // qualifiedByName mapping requires.
        patientData.setFirstName( ASCIIBeautifier.ascii( sourceMasterDataFirstname( source ) ) );
        patientData.setLastName( ASCIIBeautifier.ascii( sourceMasterDataLastname( source ) ) );
        patientData.setSex( sexToDC( sourceVitalParameterSex( source ) ) );
        // The date becomes text in ISO local form, a year followed by a two-digit month and a
        // two-digit day joined by hyphens. With no date, the setter is not called at all.
        LocalDate dateOfBirth = sourceVitalParameterDateOfBirth( source );
        if ( dateOfBirth != null ) {
            patientData.setDateOfBirth( DateTimeFormatter.ISO_LOCAL_DATE.format(dateOfBirth) );
        }
        patientData.setPatientIdentifier( source.getPatientIdentifier() );

        return patientData;
    }

    protected MasterData patientDataToMasterData(de.fenbetia.dc.ecg.gtm.domain.PatientData patientData) {
        if ( patientData == null ) {
            return null;
        }

        MasterData.MasterDataBuilder masterData = MasterData.builder();

        masterData.firstname( patientData.getFirstName() );
        masterData.lastname( patientData.getLastName() );

        return masterData.build();
    }

    protected VitalParameter patientDataToVitalParameter(de.fenbetia.dc.ecg.gtm.domain.PatientData patientData) {
        if ( patientData == null ) {
            return null;
        }

        VitalParameter.VitalParameterBuilder<?, ?> vitalParameter = VitalParameter.builder();

        // Only sex and date of birth are copied, so weight and height stay null. sexFromDC never
        // returns null, so the FEMALE default of VitalParameter never applies on this path.
        vitalParameter.sex( sexFromDC( patientData.getSex() ) );
        if ( patientData.getDateOfBirth() != null ) {
            vitalParameter.dateOfBirth( LocalDate.parse( patientData.getDateOfBirth(), DateTimeFormatter.ISO_LOCAL_DATE ) );
        }

        return vitalParameter.build();
    }

    private String sourceMasterDataFirstname(PatientData patientData) {
        // A nested part can be null when a builder was given null explicitly, so each accessor
        // checks for it before reading.
        MasterData masterData = patientData.getMasterData();
        if ( masterData == null ) {
            return null;
        }
        return masterData.getFirstname();
    }

    private String sourceMasterDataLastname(PatientData patientData) {
        MasterData masterData = patientData.getMasterData();
        if ( masterData == null ) {
            return null;
        }
        return masterData.getLastname();
    }

    private Sex sourceVitalParameterSex(PatientData patientData) {
        VitalParameter vitalParameter = patientData.getVitalParameter();
        if ( vitalParameter == null ) {
            return null;
        }
        return vitalParameter.getSex();
    }

    private LocalDate sourceVitalParameterDateOfBirth(PatientData patientData) {
        VitalParameter vitalParameter = patientData.getVitalParameter();
        if ( vitalParameter == null ) {
            return null;
        }
        return vitalParameter.getDateOfBirth();
    }
}
