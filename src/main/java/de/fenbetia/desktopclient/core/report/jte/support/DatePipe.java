/*
 * Formats dates for reports with translatable patterns. Each Pattern's source text is a
 * DateTimeFormatter pattern that a translation may replace for its locale.
 */
package de.fenbetia.desktopclient.core.report.jte.support;

import de.fenbetia.desktopclient.core.util.I18n;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class DatePipe {

    /**
     * Null in, null out.
     */
    public String transform(LocalDate date, Pattern pattern) {
        return date == null ? null : pattern.format(date);
    }

    public enum Pattern {
        MEASUREMENT_DATE("yyyy-MM-dd");

        private final String pattern;

        Pattern(String pattern) {
            this.pattern = pattern;
        }

        /**
         * The pattern of the current language.
         */
        public String get() {
            return I18n.$(pattern);
        }

        public String format(TemporalAccessor temporal) {
            return DateTimeFormatter.ofPattern(get()).format(temporal);
        }
    }
}
