/*
 * Concrete mapper; all behavior comes from the interface's default method.
 */
package de.fenbetia.desktopclient.core.report.jte.components.classification;

public class ClassificationPanelMapperImpl implements ClassificationPanelMapper {
}
