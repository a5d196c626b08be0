/*
 * Implements BPMeasurementMapper; with an empty interface, it adds no behaviour.
 */
package de.fenbetia.desktopclient.core.recording.event.bp;

public class BPMeasurementMapperImpl implements BPMeasurementMapper {
}
