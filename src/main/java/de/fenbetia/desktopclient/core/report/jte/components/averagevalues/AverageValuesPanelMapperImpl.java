/*
 * Concrete mapper; all behavior comes from the interface's default method.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

public class AverageValuesPanelMapperImpl implements AverageValuesPanelMapper {
}
