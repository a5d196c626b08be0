/*
 * Supplies report footer data and helpers for the page template. It builds the version text from
 * application properties, and the CSS for a translated page counter. It also offers static helpers
 * for the first event time and for falling back to an alternative text.
 */
package de.fenbetia.desktopclient.core.report.jte.components.footer;

import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.recording.event.RecordingEvent;
import de.fenbetia.desktopclient.core.report.ReportContext;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.util.I18n;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ClassCanBeRecord")
public class Footer {
	public final String version;

	public Footer(ReportContext<?> reportContext) {
		// Computed once at construction and kept in a final field for the template.
		this.version = version(reportContext.getApplicationProperties());
	}

	private static String version(ApplicationProperties applicationProperties) {
		if (applicationProperties == null) {
			return null;
		}
		String version = applicationProperties.getProperty("app.version");
		// For official releases, everything from the last hyphen onward is cut from the version.
		if (version != null && applicationProperties.isOfficialRelease()) {
			version = StringUtils.substringBeforeLast(version, "-");
		}
		return version;
	}

	public String pageCounterCss() {
		// Produces a CSS @page rule for the bottom-right margin box that prints the translated
		// word, then "page/pages".
		return "@page { @bottom-right { content: %s counter(page) \"/\" counter(pages); } }".formatted(cssString(I18n.$("Page") + " "));
	}

	/**
	 * Quotes the given text as a CSS string, escaping every code point except letters, digits and spaces.
	 */
	public static String cssString(String string) {
		StringBuilder string_ = new StringBuilder("\"");
		string.codePoints().forEach(c -> {
			// Code point 0x20 is the plain space.
			if (Character.isLetterOrDigit(c) || c == 0x20) {
				string_.appendCodePoint(c);
			} else {
				// Writes a CSS hex escape; the trailing space ends it, so "-" becomes "\2d " and a
				// following hex digit is not read as part of the escape.
				string_.append('\\').append(Integer.toHexString(c)).append(' ');
			}
		});
		return string_.append('"').toString();
	}

	public static LocalDateTime getFirstEventTimestamp(Recording recording) {
		List<RecordingEvent> events = recording.getEvents();
		if (events.isEmpty()) {
			return null;
		}
		// Returns the first event's time in list order, or null when the recording has no events.
		return events.getFirst().getTimestamp();
	}

	public static String valueOrAlternative(LocalDate localDate, String altValue){
		String strValue = localDate == null ? null : localDate.toString();
		return valueOrAlternative(strValue,altValue);
	}
	public static String valueOrAlternative(String value, String altValue){
		// StringUtils.isEmpty treats null and "" alike, so either one falls back to altValue, and
		// to "" when that is also empty.
		if (StringUtils.isEmpty(value)) {
			if (StringUtils.isEmpty(altValue)) {
				return "";
			} else {
				return altValue;
			}

		} else {
			return value;
		}
	}

}
