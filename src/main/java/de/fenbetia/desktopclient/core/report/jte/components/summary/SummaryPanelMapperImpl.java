/*
 * Empty: every mapper method already has a default body.
 */
package de.fenbetia.desktopclient.core.report.jte.components.summary;

public class SummaryPanelMapperImpl implements SummaryPanelMapper {
}
