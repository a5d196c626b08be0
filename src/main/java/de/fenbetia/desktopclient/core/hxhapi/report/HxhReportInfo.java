/*
 * Immutable record of one report: its server status, links, the downloaded blob, checksum and
 * update markers. Lombok generates getters, a builder that Jackson uses for deserialization, and a
 * constructor visible only within the module. Embeddable lets JPA store these fields inside an
 * owning entity. Changes are made through with, which returns a new instance.
 */
package de.fenbetia.desktopclient.core.hxhapi.report;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.depositbox.BlobFileReference;

import jakarta.persistence.Embeddable;

import java.time.Instant;
import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Builder(toBuilder = true)
@Embeddable
@AllArgsConstructor(access = AccessLevel.MODULE)
@JsonDeserialize(builder = HxhReportInfo.HxhReportInfoBuilder.class)
@Getter
public class HxhReportInfo {

	private final String status;
	private final String quickViewUrl;
	private final String reportUrl;
	private final BlobFileReference downloadedReport;
	private final String serverChecksum;
	private final String reportLastUpdated;
	private final Instant reportUpdatedAt;

	/**
	 * JsonIgnore keeps this flag and the helpers below out of serialized JSON, so they are
	 * recomputed from the fields each time.
	 */
	@JsonIgnore
	public boolean isQuickViewAvailable() {
		return quickViewUrl != null && !quickViewUrl.isBlank();
	}

	@JsonIgnore
	public boolean isReportReady() {
		// Both conditions must hold: a report_ready status with a blank reportUrl still gives
		// false.
		return ReportStatusResponse.STATUS_REPORT_READY.equals(status) && reportUrl != null && !reportUrl.isBlank();
	}

	@JsonIgnore
	public String getReportBlobName() {
		// Returns null when no report has been downloaded yet.
		return downloadedReport != null ? downloadedReport.getBlobName() : null;
	}

	@JsonIgnore
	public boolean isReportDownloaded() {
		return downloadedReport != null && downloadedReport.isValid();
	}

	/**
	 * Copies every field into a fresh builder, lets the updater change some of them, and builds a
	 * new object. For example, info.with(b -> b.status("new")) changes only the status and leaves
	 * info itself unchanged.
	 */
	public HxhReportInfo with(UnaryOperator<HxhReportInfoBuilder> updater) {
		return updater.apply(this.toBuilder()).build();
	}

	/**
	 * The empty prefix makes Jackson call builder methods named like the fields, such as
	 * status(...).
	 */
	@JsonPOJOBuilder(withPrefix = "")
	public static class HxhReportInfoBuilder {
	}
}
