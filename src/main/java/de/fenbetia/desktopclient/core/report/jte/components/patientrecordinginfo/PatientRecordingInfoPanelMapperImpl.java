/*
 * Has no members; all behaviour comes from the interface's default methods.
 */
package de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo;

public class PatientRecordingInfoPanelMapperImpl implements PatientRecordingInfoPanelMapper {
}
