package de.fenbetia.desktopclient.core.report.jte.components.measurement;

/**
 * Empty: every mapper method already has a default body.
 */
public class MeasurementPanelMapperImpl implements MeasurementPanelMapper {
}
