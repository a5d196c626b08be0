/*
 * Builds the footer of an ABPM report as jte Content lambdas that write straight to the template
 * output. Fixed labels are written as raw markup, while data values pass through HTML escaping.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanel;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.Content;
import gg.jte.html.escape.Escape;

import java.util.List;

public final class AbpmFooter {
    private AbpmFooter() {
    }

    public static Content of(List<JobReport> docs) {
        // Only a single job with a mapped view gets a footer; an empty list, several jobs or a
        // missing view give null.
        if (docs.size() == 1 && docs.getFirst().view != null) {
            JobReport report = docs.getFirst();
            var patient = report.view.patientRecordingInfoPanel();
            // Serial number is passed with the translated "unknown" text as its alternative.
            String serialNumber = Footer.valueOrAlternative(report.getRecording().getDevice().getSerialNumber(), I18n.$("unknown"));

            return output -> {
                output.writeContent(I18n.$("24h-ABPM") + " ");
                // The device name and its trailing space are left out when the value is empty, so
                // the serial number follows the title directly.
                if (!patient.device().value().isEmpty()) {
                    Escape.htmlContent(patient.device().value(), output);
                    output.writeContent(" ");
                }
                output.writeContent("(");
                Escape.htmlContent(serialNumber, output);
                output.writeContent(") ");
                recording(patient).writeTo(output);
            };
        }
        return null;
    }


    public static Content recording(PatientRecordingInfoPanel patient) {
        return output -> {
            output.writeContent("<b>" + I18n.$("Start") + ":</b> ");
            Escape.htmlContent(patient.recordingStart().value(), output);
            output.writeContent(", <b>" + patient.duration().label() + ":</b> ");
            Escape.htmlContent(patient.duration().value(), output);
        };
    }
}
