/*
 * Static helpers that build file name fragments from patient names, device serial numbers and
 * timestamps, falling back to UNKNOWN where data is missing.
 */
package de.fenbetia.desktopclient.core.report;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.model.patient.PatientData;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class ReportFilenameProvider {
    /**
     * The pattern gives year-month-day, an underscore and then four digits of hour and minute,
     * with no separator between hour and minute.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm");

    public static final String UNKNOWN = "UNKNOWN";
    public static final String UNKNOWN_PLACE_HOLDER = UNKNOWN + "_";

    public static String get(final PatientData patientData) {
        StringBuilder sb = new StringBuilder();
        final var fileUtils = new FileUtils();
        // Missing patient or master data returns "UNKNOWN_" at once. Otherwise the normalized last
        // name and then first name are appended, each followed by an underscore, giving
        // <last>_<first>_. If both names are blank, the result is again "UNKNOWN_".
        if (patientData == null || patientData.getMasterData() == null) {
            sb.append(UNKNOWN_PLACE_HOLDER);
            return sb.toString();
        }

        final var masterData = patientData.getMasterData();
        final var firstname = fileUtils.normalizeForFilename(masterData.getFirstname());
        final var lastname = fileUtils.normalizeForFilename(masterData.getLastname());

        if (!lastname.isBlank()) {
            sb.append(lastname).append("_");
        }
        if (!firstname.isBlank()) {
            sb.append(firstname).append("_");
        }
        if (lastname.isBlank() && firstname.isBlank()) {
            sb.append(UNKNOWN_PLACE_HOLDER);
        }
        return sb.toString();
    }

    public static String getSerialNumber(final Device device) {
        if (device == null) {
            return UNKNOWN;
        }

        final var fileUtils = new FileUtils();
        // A blank normalized serial number also maps to UNKNOWN, which, unlike the name fragment,
        // has no trailing underscore.
        final String serialNumber = fileUtils.normalizeForFilename(device.getSerialNumber());
        return serialNumber.isBlank() ? UNKNOWN : serialNumber;
    }

    public static String get(final Instant date) {
        // The instant is shown in the machine's default time zone, so the same instant yields
        // different names on machines set to different zones.
        return DATE_TIME_FORMATTER.format(date.atZone(ZoneId.systemDefault()).toLocalDateTime());
    }

    public static String get(final LocalDateTime date) {
        return DATE_TIME_FORMATTER.format(date);
    }
}
