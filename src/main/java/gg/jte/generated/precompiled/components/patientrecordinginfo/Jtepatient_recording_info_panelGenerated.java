/*
 * Renders the patient header block. A name line comes first, with the label plain and the value in
 * bold, followed by a details block where six labeled fields share one label/value markup pattern.
 * Each LabeledValue supplies both texts, and each is escaped for its div or b context. renderMap
 * casts the "data" parameter and delegates to render.
 */
package gg.jte.generated.precompiled.components.patientrecordinginfo;

import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.LabeledValue;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanel;

import java.util.List;
import java.util.Map;

public final class Jtepatient_recording_info_panelGenerated {
	public static final String JTE_NAME = "components/patientrecordinginfo/patient_recording_info_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,4,4,4,4,4,9,9,9,9,9,9,9,12,12,14,14,14,15,15,15,17,17,20,20,20,4,4,4,4};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PatientRecordingInfoPanel data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/patientrecordinginfo/patient_recording_info_panel.css\">\n<div class=\"header-patient\">\n  <div class=\"header-patient-name\">\n    ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(data.fullName().label());
		jteOutput.writeContent(": <b>");
		jteOutput.setContext("b", null);
		jteOutput.writeUserContent(data.fullName().value());
		jteOutput.writeContent("</b>\n  </div>\n  <div class=\"header-patient-details\">\n    ");
		// List.of fixes the display order to birth date, age, gender, height, weight and patient
		// id. It throws NullPointerException if any of those accessors returns null, so each must
		// return a LabeledValue object.
		for (LabeledValue field : List.of(data.dateOfBirth(), data.age(), data.gender(), data.height(), data.weight(), data.patientId())) {
			jteOutput.writeContent("\n      <div class=\"header-patient-field\">\n        <div class=\"header-patient-label\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(field.label());
			jteOutput.writeContent(":</div>\n        <div class=\"header-patient-value\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(field.value());
			jteOutput.writeContent("</div>\n      </div>\n    ");
		}
		jteOutput.writeContent("\n  </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		PatientRecordingInfoPanel data = (PatientRecordingInfoPanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
