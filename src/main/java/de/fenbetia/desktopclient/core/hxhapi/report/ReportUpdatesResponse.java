package de.fenbetia.desktopclient.core.hxhapi.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * DTO for the batch report updates response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ReportUpdatesResponse(
		List<ReportStatusResponse> items
) {
}
