/*
 * Converts commons API recording events and return codes into the desktop client model, choosing
 * the target type from the source's runtime type and content. A generic event is dispatched first;
 * a BPMeasurement becomes a PWA event when PWA data is present, otherwise a plain BP event, and
 * every other event keeps only the base fields. Return codes convert in both directions, with
 * their type enums matched by constant.
 */
package de.fenbetia.desktopclient.core.recording.event;

import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.desktopclient.core.recording.event.bp.BPMeasurementEvent;
import de.fenbetia.desktopclient.core.recording.event.pwa.PwaMeasurementEvent;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingEventMapper {

    /**
     * A systolic value at or below this value marks a measurement as invalid.
     */
    int INVALID_MEASUREMENT_VALUE_INDICATOR = 0;
    /**
     * Resolves the implementing class at runtime and shares one stateless instance.
     */
    RecordingEventMapper INSTANCE = Mappers.getMapper(RecordingEventMapper.class);

    default RecordingEvent fromDC(de.fenbetia.dc.commons.api.domain.RecordingEvent event) {

        // A null event throws NullPointerException here because the pattern switch has no null
        // case; subtypes other than BPMeasurement lose their extra data.
        return switch (event) {
            case BPMeasurement bpMeasurement -> this.fromDC(bpMeasurement);
            default -> _fromDC(event);
        };
    }

    RecordingEvent _fromDC(de.fenbetia.dc.commons.api.domain.RecordingEvent event);

    default BPMeasurementEvent fromDC(BPMeasurement event) {
        // A non-null pwa yields a PwaMeasurementEvent, which the return type shows is also a
        // BPMeasurementEvent.
        if (event.getPwa() != null) {
            return _pwaFromDC(event);
        } else {
            return _fromDC(event);
        }
    }

    @Named("measurementValid")
    default boolean measurementValid(BPMeasurement event) {
        // Examples: sys 120 gives true, while sys 0, a negative value or null gives false.
        if (event.getSys() != null && event.getSys() > INVALID_MEASUREMENT_VALUE_INDICATOR) {
            return true;
        } else {
            return false;
        }
    }

    @Mapping(target = "measurementValid", source = "event", qualifiedByName = "measurementValid")
    BPMeasurementEvent _fromDC(BPMeasurement event);

    /**
     * The "." mapping lifts the nested pwa fields onto the result itself.
     */
    @Mappings({
        @Mapping(target = "measurementValid", source = "event", qualifiedByName = "measurementValid"),
        @Mapping(source = "pwa", target = "."),
    })
    PwaMeasurementEvent _pwaFromDC(BPMeasurement event);

    ReturnCode fromDC(de.fenbetia.dc.commons.api.domain.ReturnCode value);

    default ReturnCode.Type fromDC(de.fenbetia.dc.commons.api.domain.ReturnCode.TYPE value) {
        ReturnCode.Type type;
        // Constants other than the three listed become UNDEFINED, and a null type throws
        // NullPointerException.
        switch (value) {
            case ERROR -> type = ReturnCode.Type.ERROR;
            case USER_ACTION -> type = ReturnCode.Type.USER_ACTION;
            case SOFTWARE_ACTION -> type = ReturnCode.Type.SOFTWARE_ACTION;
            default -> type = ReturnCode.Type.UNDEFINED;
        }
        return type;
    }

    de.fenbetia.dc.commons.api.domain.ReturnCode toDC(ReturnCode value);

    default de.fenbetia.dc.commons.api.domain.ReturnCode.TYPE toDC(ReturnCode.Type value) {
        // Matches constants by name, so a name missing from the commons enum throws
        // IllegalArgumentException, and null throws NullPointerException.
        return de.fenbetia.dc.commons.api.domain.ReturnCode.TYPE.valueOf(value.toString());
    }

}
