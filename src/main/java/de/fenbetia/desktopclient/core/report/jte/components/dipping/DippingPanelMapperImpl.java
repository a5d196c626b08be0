/*
 * Empty: every mapper method already has a default body.
 */
package de.fenbetia.desktopclient.core.report.jte.components.dipping;

public class DippingPanelMapperImpl implements DippingPanelMapper {
}
