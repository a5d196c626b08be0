/*
 * Translated display text of a patient's sex; an undefined or missing sex gives null, which the
 * report shows as a placeholder and the ECG decorator leaves out.
 */
package de.fenbetia.desktopclient.core.report.jte.support;

import de.fenbetia.desktopclient.model.patient.Sex;

import static de.fenbetia.desktopclient.core.util.I18n.$;

public class SexPipe {

    public String transform(Sex sex) {
        if (sex == null) {
            return null;
        }
        return switch (sex) {
            case MALE -> $("Male");
            case FEMALE -> $("Female");
            case UNDEFINED -> null;
        };
    }
}
