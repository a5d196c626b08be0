/*
 * MapStruct mapper interface that declares no mapping methods yet.
 */
package de.fenbetia.desktopclient.core.recording.event.bp;

import org.mapstruct.Mapper;

@Mapper
public interface BPMeasurementMapper {
}
