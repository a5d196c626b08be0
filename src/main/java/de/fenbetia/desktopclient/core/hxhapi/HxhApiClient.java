/*
 * Sends the desktop client's requests to the HxH API: JSON GET, POST and PUT calls, a streamed
 * file download, and upload-target lookups for a blob uploader. Every request first checks that
 * the credentials hold a non-blank access token and function key. It then builds the URL from the
 * credentials' base URL, forces it to https and sends both keys as headers. validateResponse turns
 * any status of 400 or above into an HxhApiException. Bodies go to and from JSON through the
 * shared ObjectMapperProvider mapper, and the instance keeps no mutable state beyond its two
 * injected collaborators.
 */
package de.fenbetia.desktopclient.core.hxhapi;

import de.fenbetia.commons.azure.upload.AzResumableBlobUploader;
import de.fenbetia.commons.azure.upload.FileUploadJob;
import de.fenbetia.commons.azure.upload.UploadTargetConfig;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadataResponse;
import de.fenbetia.desktopclient.core.hxhapi.report.ReportStatusResponse;
import de.fenbetia.desktopclient.core.hxhapi.report.ReportUpdatesResponse;
import de.fenbetia.desktopclient.core.hxhapi.webviewer.WebViewerConfigResponse;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.core.util.http.HttpClientFacade;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HxhApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhApiClient.class);

    /**
     * Both headers are added to every request, carrying the access token and the function key from
     * HxhCredentials.
     */
    static final String HEADER_ACCESS_TOKEN = "x-hxh-api-access-token";
    static final String HEADER_FUNCTION_KEY = "x-functions-key";
    /**
     * Read only from download responses; its value, if present, is handed to the caller in
     * DownloadResult as the server checksum.
     */
    private static final String HEADER_CONTENT_SHA256 = "X-Content-SHA256";
    private static final String PROTOCOL_HTTPS = "https://";
    private static final String PROTOCOL_HTTP = "http://";
    private static final String API_GET_TARGET_URL = "/api/uploadtarget";
    private static final String API_BATCH_REPORT_STATUS_URL = "/api/reports/status";
    private static final String API_DOWNLOAD_REPORT_URL = "/api/reports/%s/download";

    private static final String API_GET_FIRMWARE_URL = "/api/firmware";
    /**
     * Ends in a slash because the report UUID is concatenated directly after it to form the
     * per-report path.
     */
    static final String API_WEBVIEWER_CONFIG_URL = "/api/webviewer-config/";
    /**
     * JSON property name under which setWebViewerConfig sends the desired state.
     */
    public static final String KEY_WEBVIEWER_STATE = "state";

    private final HttpClientFacade httpClient;
    private final AzResumableBlobUploader blobUploader;

    public HxhApiClient(final HttpClientFacade httpClient, final AzResumableBlobUploader blobUploader) {
        this.httpClient = httpClient;
        this.blobUploader = blobUploader;
    }

    <T> T get(final String endpoint, final HxhCredentials credentials, final Class<T> responseType, final Duration timeout) throws IOException, InterruptedException {
        // The empty array is passed explicitly so the call binds to the varargs overload; with no
        // extra argument, overload resolution would pick this fixed-arity method again and
        // recurse.
        return get(endpoint, credentials, responseType, timeout, new int[0]);
    }

    <T> T get(final String endpoint, final HxhCredentials credentials, final Class<T> responseType,
              final Duration timeout, int... expectedErrorStatuses) throws IOException, InterruptedException {
        // expectedErrorStatuses only lowers the log level for matching statuses; validateResponse
        // still throws for them, so callers must catch HxhApiException themselves.
        validateCredentials(credentials);
        final var url = requireHttps(URI.create(credentials.apiBaseUrl()).resolve(endpoint).toString());
        LOGGER.debug("Executing HxH API GET request. url={}", url);
        final var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header(HEADER_ACCESS_TOKEN, credentials.accessToken())
                .header(HEADER_FUNCTION_KEY, credentials.functionKey())
                .GET()
                .build();
        // The response body arrives as a String, which validateResponse puts into the exception on
        // failure.
        final HttpResponse<String> response = this.httpClient.send(request);
        validateResponse(response, url, expectedErrorStatuses);
        // Only reached for statuses below 400, so any 2xx or 3xx body is deserialised into
        // responseType.
        return ObjectMapperProvider.get().readValue(response.body(), responseType);
    }

    <T> T post(final String endpoint, final String body, final HxhCredentials credentials,
               final Class<T> responseType, final Duration timeout) throws IOException, InterruptedException {
        validateCredentials(credentials);
        final var url = requireHttps(URI.create(credentials.apiBaseUrl()).resolve(endpoint).toString());

        LOGGER.debug("Executing HxH API POST request. url={}", url);

        // Unlike get, this sets a JSON Content-Type because the body is an already serialised JSON
        // string.
        final var request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header(HEADER_ACCESS_TOKEN, credentials.accessToken())
                .header(HEADER_FUNCTION_KEY, credentials.functionKey())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        final HttpResponse<String> response = this.httpClient
                .send(request);

        // No statuses are expected here, so every error response is logged as a warning before the
        // exception is thrown.
        validateResponse(response, url);

        return ObjectMapperProvider.get()
                .readValue(response.body(), responseType);
    }

    public UploadTargetConfig getUploadTargetConfig(final HxhCredentials hxhCredentials, final String blobName,
                                                    final Duration requestTimeout) throws IOException, InterruptedException {
        // URLEncoder uses form encoding, so the whole name becomes one query value: reports/a
        // b.zip is sent as reports%2Fa+b.zip.
        final String encodedBlobName = URLEncoder.encode(blobName, StandardCharsets.UTF_8);
        return get(API_GET_TARGET_URL + "?targetPath=" + encodedBlobName, hxhCredentials, UploadTargetConfig.class, requestTimeout);
    }


    public void upload(final FileUploadJob fileUploadJob, final HxhCredentials credentials,
                       final Duration requestTimeout) throws IOException, InterruptedException {
        // The lambda lets the uploader fetch a target config for whatever blob name it chooses;
        // each call issues a separate GET with the captured credentials and timeout.
        blobUploader.upload(fileUploadJob, blobName -> getUploadTargetConfig(credentials, blobName, requestTimeout));
    }

    public Optional<ReportStatusResponse> getReportStatus(final String reportUuid,
                                                          final HxhCredentials credentials,
                                                          final Duration timeout) throws IOException, InterruptedException {
        // Reuses the batch status endpoint with a one-element list, then keeps the first item
        // whose uuid equals reportUuid; if no item matches, the result is empty rather than an
        // error.
        final var response = getReportUpdates(List.of(reportUuid), credentials, timeout);
        return response.items().stream()
                .filter(item -> reportUuid.equals(item.uuid()))
                .findFirst();
    }

    /**
     * Tests the HxH Service connection by sending an empty report status request.
     *
     * @param credentials the credentials to test
     * @param timeout     the request timeout
     * @throws IOException          if the connection fails
     * @throws InterruptedException if the request is interrupted
     */
    public void testConnection(final HxhCredentials credentials,
                               final Duration timeout) throws IOException, InterruptedException {
        LOGGER.debug("Testing HeartX Service connection");
        // The empty list serialises to {"uuids":[]} and the result is discarded, so success means
        // only that the credentials passed validation and the server answered below 400.
        getReportUpdates(List.of(), credentials, timeout);
        LOGGER.info("HeartX Service connection test successful");
    }

    public ReportUpdatesResponse getReportUpdates(final List<String> uuids,
                                                  final HxhCredentials credentials,
                                                  final Duration timeout) throws IOException, InterruptedException {
        // With a single key the body looks like {"uuids":["a","b"]} for a two-element list; Map.of
        // rejects a null list with a NullPointerException.
        final String body = ObjectMapperProvider.get()
                .writeValueAsString(Map.of("uuids", uuids));

        return post(API_BATCH_REPORT_STATUS_URL, body, credentials, ReportUpdatesResponse.class, timeout);
    }

    /**
     * Checks if a firmware update is available.
     *
     * @param currentVersionHint the current firmware version, may be null
     * @param credentials        the credentials
     * @param timeout            the request timeout
     * @return the firmware update metadata, or empty if no update is available (HTTP 404)
     * @throws IOException          if the connection fails
     * @throws InterruptedException if the request is interrupted
     */
    public Optional<FirmwareMetadataResponse> checkForFirmwareUpdate(final String currentVersionHint,
                                                                     final HxhCredentials credentials,
                                                                     final Duration timeout) throws IOException, InterruptedException {
        // With a null hint no query is added; a hint of 1.2 beta yields
        // /api/firmware?current=1.2+beta.
        String endpoint = API_GET_FIRMWARE_URL;
        if (currentVersionHint != null) {
            endpoint += "?current=" + URLEncoder.encode(currentVersionHint, StandardCharsets.UTF_8);
        }
        try {
            // Passing 404 keeps a missing update out of the warning log; the exception is still
            // thrown and handled below.
            return Optional.of(get(endpoint, credentials, FirmwareMetadataResponse.class, timeout, 404));
        } catch (final HxhApiException e) {
            // Only the not-found case becomes an empty result; every other API error is rethrown
            // to the caller.
            if (e.isNotFound()) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Sets the webviewer configuration state for a diagnostic report on the HxH Service.
     *
     * @param reportUuid  the report UUID
     * @param state       the desired state
     * @param credentials the HxH API credentials
     * @param timeout     the request timeout
     * @return true if the state was set successfully, false otherwise
     */
    public boolean setWebViewerConfig(final String reportUuid, final String state, final HxhCredentials credentials, final Duration timeout) {
        // Repeats the request steps of post inline with PUT, but never throws: any failure,
        // including credential, URL, network and parsing errors, ends as false.
        boolean success;
        try {
            validateCredentials(credentials);
            // reportUuid is appended as given, without URL encoding.
            final var url = requireHttps(
                    URI.create(credentials.apiBaseUrl()).resolve(API_WEBVIEWER_CONFIG_URL + reportUuid).toString());
            final var body = ObjectMapperProvider.get().writeValueAsString(Map.of(KEY_WEBVIEWER_STATE, state));

            LOGGER.debug("Executing HxH API PUT webviewer-config. url={}, state={}", url, state);

            final var request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .header(HEADER_ACCESS_TOKEN, credentials.accessToken())
                    .header(HEADER_FUNCTION_KEY, credentials.functionKey())
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            final HttpResponse<String> response = this.httpClient.send(request);
            validateResponse(response, url);

            final WebViewerConfigResponse webViewerConfigResponse = ObjectMapperProvider.get()
                    .readValue(response.body(), WebViewerConfigResponse.class);
            // Success requires the server to echo back exactly the requested state; a 2xx reply
            // carrying a different state still yields false.
            success = webViewerConfigResponse.state().equals(state);
        } catch (final Exception e) {
            // Catching the InterruptedException clears the thread's interrupt flag, so it is set
            // again for code further up the stack.
            if (e instanceof InterruptedException) {
                // Restore interrupted state
                Thread.currentThread().interrupt();
            }
            success = false;
            LOGGER.warn("Error setting webviewer config", e);
        }
        return success;
    }

    /**
     * Gets the webviewer configuration state for a diagnostic report.
     *
     * @param reportUuid  the report UUID
     * @param credentials the HxH API credentials
     * @param timeout     the request timeout
     * @return the webviewer config response
     * @throws IOException          If an I/O error occurs.
     * @throws InterruptedException If the operation is interrupted.
     */
    public WebViewerConfigResponse getWebViewerConfig(final String reportUuid, final HxhCredentials credentials, final Duration timeout) throws IOException, InterruptedException {
        // Errors surface here as HxhApiException or IOException, unlike setWebViewerConfig, which
        // reports them as false.
        return get(API_WEBVIEWER_CONFIG_URL + reportUuid, credentials, WebViewerConfigResponse.class, timeout);
    }

    /**
     * Result of a streaming download from HeartX Service.
     *
     * @param body           the response body as an InputStream (caller must close)
     * @param serverChecksum the X-Content-SHA256 header value, may be null
     */
    public record DownloadResult(InputStream body, String serverChecksum) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            // Closing the result closes the underlying response stream, so a DownloadResult can be
            // used in try-with-resources.
            body.close();
        }
    }

    /**
     * Downloads a file as a stream from the HxH API.
     * The caller is responsible for closing the returned {@link DownloadResult}.
     *
     * @param url         the download URL
     * @param credentials the HxH API credentials
     * @param timeout     the request timeout
     * @return the download result containing the response stream and optional server checksum
     * @throws IOException          if a network error occurs
     * @throws InterruptedException if the request is interrupted
     */
    public DownloadResult download(
            final String url,
            final HxhCredentials credentials,
            final Duration timeout) throws IOException, InterruptedException {

        LOGGER.debug("Using HxH API stream download. url={}", url);

        validateCredentials(credentials);
        // The URL is used as given rather than resolved against apiBaseUrl; only its scheme is
        // checked and upgraded.
        final var httpsUrl = requireHttps(url);

        LOGGER.debug("Executing HxH API stream download. url={}", httpsUrl);

        final HttpRequest request = HttpRequest.newBuilder(URI.create(httpsUrl))
                .timeout(timeout)
                .header(HEADER_ACCESS_TOKEN, credentials.accessToken())
                .header(HEADER_FUNCTION_KEY, credentials.functionKey())
                .GET()
                .build();

        // ofInputStream leaves the body unread, so data is streamed to the caller instead of being
        // held in memory.
        final HttpResponse<InputStream> response = this.httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        validateResponse(response, httpsUrl);

        // HttpHeaders matches names ignoring case; when the header is absent the checksum is null.
        final String serverChecksum = response.headers()
                .firstValue(HEADER_CONTENT_SHA256)
                .orElse(null);

        LOGGER.debug("HxH API stream download started. url={}, serverChecksum={}", httpsUrl, serverChecksum != null ? "present" : "absent");

        // The stream is returned still open; closing it through DownloadResult is the caller's
        // job.
        return new DownloadResult(response.body(), serverChecksum);
    }

    private void validateCredentials(final HxhCredentials credentials) throws IOException {
        // Checked before any URL is built, so missing keys fail with an IOException without any
        // network call.
        if (credentials.accessToken() == null || credentials.accessToken().isBlank()) {
            throw new IOException("HxH API access token is missing or empty");
        }
        if (credentials.functionKey() == null || credentials.functionKey().isBlank()) {
            throw new IOException("HxH API function key is missing or empty");
        }
    }

    private void validateResponse(final HttpResponse response, final String url) throws HxhApiException {
        // Explicit empty array for the same overload reason as in the four-argument get.
        validateResponse(response, url, new int[0]);
    }

    private void validateResponse(final HttpResponse response, final String url, int...expectedErrorStatuses) throws HxhApiException {
        int statusCode = response.statusCode();
        // Only 400 and above count as errors; redirects and other 3xx statuses reach the JSON
        // parsing in get and post.
        if (statusCode >= 400) {
            Object body = response.body();
            if (body instanceof InputStream stream) {
                try (stream) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                } catch (final IOException e) {
                    body = "";
                }
            }
            // Example: a 404 with expected statuses {404} is logged at debug level, and a 500 is
            // logged as a warning with its body; both then throw.
            if (IntStream.of(expectedErrorStatuses).anyMatch(s -> s == statusCode)) {
                LOGGER.debug("HxH API returned expected status. url={}, statusCode={}", url, statusCode);
            } else {
                LOGGER.warn("HxH API request failed. apiBaseUrl={}, statusCode={}, body={}",
                        url, statusCode, body);
            }
            // The exception carries the status, the body text and the full URL, which HxhErrorInfo
            // later reads to classify the failure.
            throw new HxhApiException(statusCode, body.toString(), url);
        } else {
            LOGGER.debug("HxH API request succeeded. apiBaseUrl={}, statusCode={}", url, statusCode);
        }
    }

    /**
     * Ensures the given URL uses HTTPS.
     * If the URL starts with http://, it is upgraded to https:// with a warning.
     *
     * @param url the URL to validate
     * @return the HTTPS URL
     * @throws IllegalArgumentException if the URL is null, blank, or uses a non-HTTPS/non-HTTP protocol
     */
    private String requireHttps(final String url) {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("HxH API URL must not be empty");
        }
        if (url.startsWith(PROTOCOL_HTTPS)) {
            return url;
        }
        if (url.startsWith(PROTOCOL_HTTP)) {
            final String httpsUrl = PROTOCOL_HTTPS + url.substring(PROTOCOL_HTTP.length());
            LOGGER.warn("Upgrading insecure HTTP URL to HTTPS: {} -> {}", url, httpsUrl);
            return httpsUrl;
        }
        throw new IllegalArgumentException("HxH API URL must use HTTPS: " + url);
    }
}
