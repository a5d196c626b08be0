/*
 * Common base of GdtParser and GdtExporter: the settings of the conversion, a logger named after
 * the concrete class, and the GDT date and time formats ("ddMMyyyy", "HHmmss").
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GdtConversion {

    protected final GdtSettings gdtSettings;
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(GdtField.GDT_DATE_PATTERN);
    protected final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(GdtField.GDT_TIME_PATTERN);

    protected GdtConversion(GdtSettings gdtSettings) {
        this.gdtSettings = gdtSettings;
    }
}
