/*
 * Record for one report entry from the HXH API, with JsonProperty mapping the snake_case JSON
 * names onto its components. Its checks mirror those in HxhReportInfo, but quick-view availability
 * is read from webViewUrl.
 */
package de.fenbetia.desktopclient.core.hxhapi.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO for a single report status from the HXH API.
 */
public record ReportStatusResponse(
	String uuid,
	String status,
	@JsonProperty("web_view_url") String webViewUrl,
	@JsonProperty("report_url") String reportUrl,
	@JsonProperty("report_last_updated") String reportLastUpdated,
	@JsonProperty("full_disclosure_url") String fullDisclosureUrl,
	@JsonProperty("full_disclosure_last_updated") String fullDisclosureLastUpdated
) {
	/**
	 * Known status strings; only STATUS_REPORT_READY is used by the checks below.
	 */
	public static final String STATUS_QUICK_VIEW = "quick_view";
	public static final String STATUS_NEW = "new";
	public static final String STATUS_REPORT_READY = "report_ready";

	public boolean isQuickViewAvailable() {
		return webViewUrl != null && !webViewUrl.isBlank();
	}

	public boolean isReportReady() {
		return STATUS_REPORT_READY.equals(status) && reportUrl != null && !reportUrl.isBlank();
	}
}
