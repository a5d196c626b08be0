/*
 * Concrete class for the abstract table mapper, adding nothing to it.
 */
package de.fenbetia.desktopclient.core.report.jte.components.measurementtable;

public class MeasurementTableMapperImpl extends MeasurementTableMapper {
}
