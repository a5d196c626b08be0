/*
 * Implements the abstract mappings of RecordingEventMapper by copying getters into builders one
 * field at a time, while the interface's default methods decide which mapping applies. Every
 * mapping returns null for null input. Values nested under pwa are read through small helpers that
 * tolerate a missing pwa. The id and recording fields are never set, so mapped events leave them
 * null.
 */
package de.fenbetia.desktopclient.core.recording.event;

import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.recording.event.pwa.PwaMeasurementEvent;

import java.util.Arrays;

public class RecordingEventMapperImpl implements RecordingEventMapper {

    @Override
    public RecordingEvent _fromDC(de.fenbetia.dc.commons.api.domain.RecordingEvent event) {
        if ( event == null ) {
            return null;
        }

        var recordingEvent = RecordingEvent.builder();

        recordingEvent.index( event.getIndex() );
        // Resolves to the ReturnCode overload, which returns null for a null return code.
        recordingEvent.returnCode( fromDC( event.getReturnCode() ) );
        recordingEvent.voltage( event.getVoltage() );
        recordingEvent.timestamp( event.getTimestamp() );

        return recordingEvent.build();
    }

    @Override
    public BPMeasurementEvent _fromDC(BPMeasurement event) {
        if ( event == null ) {
            return null;
        }

        var bPMeasurementEvent = BPMeasurementEvent.builder();

        // Validity is derived from sys through the interface rule; builder call order does not
        // matter because build reads all fields at once.
        bPMeasurementEvent.measurementValid( measurementValid( event ) );
        bPMeasurementEvent.index( event.getIndex() );
        bPMeasurementEvent.returnCode( fromDC( event.getReturnCode() ) );
        bPMeasurementEvent.voltage( event.getVoltage() );
        bPMeasurementEvent.timestamp( event.getTimestamp() );
        bPMeasurementEvent.sys( event.getSys() );
        bPMeasurementEvent.dias( event.getDias() );
        bPMeasurementEvent.map( event.getMap() );
        bPMeasurementEvent.hr( event.getHr() );

        return bPMeasurementEvent.build();
    }

    @Override
    public PwaMeasurementEvent _pwaFromDC(BPMeasurement event) {
        if ( event == null ) {
            return null;
        }

        var pwaMeasurementEvent = PwaMeasurementEvent.builder();

        pwaMeasurementEvent.measurementValid( measurementValid( event ) );
        // The array is copied so the event never shares the source's buffer; a null array leaves
        // pwaADC unset.
        byte[] pwaADC = eventPwaPwaADC( event );
        if ( pwaADC != null ) {
            // Copying the full length keeps every sample, for example 512 bytes in gives 512 bytes
            // out.
            pwaMeasurementEvent.pwaADC( Arrays.copyOf( pwaADC, pwaADC.length ) );
        }
        pwaMeasurementEvent.battery( eventPwaBattery( event ) );
        // amp is a primitive int, so a missing pwa gives 0, the same as a measured amplitude of 0.
        pwaMeasurementEvent.amp( eventPwaAmp( event ) );
        pwaMeasurementEvent.index( event.getIndex() );
        pwaMeasurementEvent.returnCode( fromDC( event.getReturnCode() ) );
        pwaMeasurementEvent.voltage( event.getVoltage() );
        pwaMeasurementEvent.timestamp( event.getTimestamp() );
        pwaMeasurementEvent.sys( event.getSys() );
        pwaMeasurementEvent.dias( event.getDias() );
        pwaMeasurementEvent.map( event.getMap() );
        pwaMeasurementEvent.hr( event.getHr() );

        return pwaMeasurementEvent.build();
    }

    @Override
    public ReturnCode fromDC(de.fenbetia.dc.commons.api.domain.ReturnCode value) {
        if ( value == null ) {
            return null;
        }

        var returnCode = ReturnCode.builder();

        returnCode.code( value.getCode() );
        returnCode.errorCode( value.getErrorCode() );
        returnCode.description( value.getDescription() );
        // Unknown constants become UNDEFINED, but a null type throws NullPointerException from the
        // enum switch.
        returnCode.type( fromDC( value.getType() ) );
        returnCode.pwaRelated( value.isPwaRelated() );
        returnCode.measurementPresent( value.isMeasurementPresent() );
        returnCode.pwaError( value.isPwaError() );

        return returnCode.build();
    }

    @Override
    public de.fenbetia.dc.commons.api.domain.ReturnCode toDC(ReturnCode value) {
        if ( value == null ) {
            return null;
        }

        // The commons type is built through its setters on a fresh instance rather than through a
        // builder.
        de.fenbetia.dc.commons.api.domain.ReturnCode returnCode = new de.fenbetia.dc.commons.api.domain.ReturnCode();

        returnCode.setPwaError( value.isPwaError() );
        returnCode.setMeasurementPresent( value.isMeasurementPresent() );
        returnCode.setErrorCode( value.getErrorCode() );
        returnCode.setPwaRelated( value.isPwaRelated() );
        returnCode.setCode( value.getCode() );
        returnCode.setDescription( value.getDescription() );
        if ( value.getType() != null ) {
            returnCode.setType( toDC( value.getType() ) );
        }

        return returnCode;
    }

    /**
     * Through fromDC, _pwaFromDC only runs when pwa is present, so these null branches matter only
     * for direct calls.
     */
    private byte[] eventPwaPwaADC(BPMeasurement bPMeasurement) {
        BPMeasurement.PWA pwa = bPMeasurement.getPwa();
        if ( pwa == null ) {
            return null;
        }
        return pwa.getPwaADC();
    }

    private Float eventPwaBattery(BPMeasurement bPMeasurement) {
        BPMeasurement.PWA pwa = bPMeasurement.getPwa();
        if ( pwa == null ) {
            return null;
        }
        return pwa.getBattery();
    }

    /**
     * Returns 0 rather than null because the builder field is an int.
     */
    private int eventPwaAmp(BPMeasurement bPMeasurement) {
        BPMeasurement.PWA pwa = bPMeasurement.getPwa();
        if ( pwa == null ) {
            return 0;
        }
        return pwa.getAmp();
    }
}
