/*
 * Checks a remote update feed for newer builds, downloads them and installs them only after a
 * signature check. The checks run on a background scheduler. initialize reads timing properties
 * and the base URL and may switch the update feature off. scheduleInitialUpdateCheck then starts a
 * one-thread scheduler that asks a PeriodicTimer whether a check is due. checkForUpdate stores the
 * fetched descriptor entry that download, executeUpdate, isUpdateAvailable and isCriticalUpdate
 * all read, so a check must come before any of them. Before installing, a version marker file is
 * written so that checkAndClearPostUpdateMarker can detect a completed update on the next start.
 */
package de.fenbetia.desktopclient.core.update;

import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.launcher.integration.AutomaticUpdate;

import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationAction;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateAvailableAction;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.util.PeriodicTimer;
import de.fenbetia.desktopclient.core.util.http.HttpClientFacade;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.GracefulShutdownTask;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.PostConstruct;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UpdateService implements GracefulShutdownTask {
    /**
     * Resource path of the public key passed to SignatureSupport to verify the signature over the
     * checksum file.
     */
    public static final String UPDATE_SIGNING_PUBLIC_KEY_PATH = "keys/codesigning.pem";
    /**
     * Returned by shutdownOrder and shutdownTimeout so the shutdown sequence can place and bound
     * this task.
     */
    public static final int SHUTDOWN_ORDER = 300;
    public static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(2);

    /**
     * Delay before the first scheduler poll; zero means the first poll runs as soon as the
     * scheduler starts, and the PeriodicTimer still decides whether a check is due.
     */
    static final int UPDATE_INITIAL_DELAY = 0;
    private static final String SHA256SUMS_FILENAME = "sha256sums";
    private static final String UPDATES_XML_FILENAME = "updates.xml";
    /**
     * Name of the descriptor attribute that holds the build number of the latest critical release;
     * isCriticalUpdate falls back to "0" when it is absent.
     */
    public static final String CRITICAL_UPDATE_ATTRIBUTE = "latestCriticalUpdate";
    private static final Duration DURATION_10_SECONDS = Duration.of(10, ChronoUnit.SECONDS);
    private static final Duration DURATION_6_HOURS = Duration.of(6, ChronoUnit.HOURS);
    private static final Duration DURATION_24_HOURS = Duration.of(24, ChronoUnit.HOURS);
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateService.class);

    private static final int HTTP_STATUS_CODE_OK = 200;
    public static final String PROPERTY_UPDATE_URL = "update.url";
    public static final String PROPERTY_DISABLE_UPDATE = "flow.disable.update";
    public static final String PREVIOUS_VERSION_FILENAME = ".flow-previous-version";
    public static final String UNKNOWN = "unknown";
    /**
     * Wraps every install4j call (feature toggle, descriptor fetch, launch, install), so the
     * update flow goes through this one dependency.
     */
    private final Install4JFacade install4JFacade;
    private final ApplicationPropertiesProvider applicationPropertiesProvider;
    private final HttpClientFacade httpClient;
    private final FileUtils fileUtils = new FileUtils();
    private ScheduledExecutorService scheduler;
    /**
     * Result of the last checkForUpdate, shared by download, executeUpdate, isUpdateAvailable and
     * isCriticalUpdate; it stays null until a check succeeds and can be replaced by a null entry.
     */
    private UpdateDescriptorEntry updateDescriptorEntry;
    /**
     * Package-visible and overwritten by initialize when the matching property parses; otherwise
     * these defaults stay.
     */
    Duration initialDelay = Duration.ZERO;
    Duration checkPeriod = DURATION_6_HOURS;
    private Duration postponePeriod = DURATION_24_HOURS;
    /**
     * Together with schedulerPollTimeUnit this sets how often the scheduler asks the timer, by
     * default once a minute, regardless of checkPeriod.
     */
    long schedulerPollInterval = 1;
    TimeUnit schedulerPollTimeUnit = TimeUnit.MINUTES;
    /**
     * Normalised in initialize to end with "/", so file names can be appended directly.
     */
    private String updateBaseUrl;
    private final Store store;

    @Inject
    public UpdateService(Install4JFacade install4JFacade,
                         ApplicationPropertiesProvider applicationPropertiesProvider,
                         HttpClientFacade httpClient,
                         Store store) {
        this.install4JFacade = install4JFacade;
        this.applicationPropertiesProvider = applicationPropertiesProvider;
        this.httpClient = httpClient;
        this.store = store;
    }

    /**
     * Registered as a post-construct hook, so it runs after the constructor and before any
     * scheduling call.
     */
    @PostConstruct
    public void initialize() {
        ApplicationProperties applicationProperties = applicationPropertiesProvider.get();

        try {
            // The empty default makes Duration.parse throw when the property is missing, so a
            // missing value and a malformed one both keep the field default.
            String initialDelayProperty = applicationProperties.getProperty("update.initial-delay", "");
            // Expects ISO-8601 duration syntax, e.g. "PT30S" gives 30 seconds and "PT6H" gives 6
            // hours.
            this.initialDelay = Duration.parse(initialDelayProperty);
        } catch (DateTimeParseException e) {
            LOGGER.error("Error parsing update.initial-delay - using value 0", e);
        }

        try {
            String checkPeriodProperty = applicationProperties.getProperty("update.period", "");
            this.checkPeriod = Duration.parse(checkPeriodProperty);
        } catch (DateTimeParseException e) {
            LOGGER.error("Error parsing update.period - using value 6 hours", e);
        }

        try {
            String postponePeriodProperty = applicationProperties.getProperty("update.postpone", "");
            this.postponePeriod = Duration.parse(postponePeriodProperty);
        } catch (DateTimeParseException e) {
            LOGGER.info("Error parsing update.postpone - using value 24 hours", e);
        }

        this.updateBaseUrl = applicationProperties.getProperty(PROPERTY_UPDATE_URL);

        // Only the presence of the system property counts; any value, even an empty one, disables
        // updates.
        boolean disableUpdateFeature = Objects.nonNull(System.getProperty(PROPERTY_DISABLE_UPDATE));
        // Once disabled, updateFeatureEnabled is false, so scheduleUpdate and checkForUpdate
        // return early without doing anything.
        if (disableUpdateFeature || this.updateBaseUrl == null || this.updateBaseUrl.isBlank()) {
            LOGGER.info("No update base URL defined, disabling online update!");
            install4JFacade.disableUpdateFeature();
        } else {
            // E.g. a base of "x/updates" becomes "x/updates/", so the descriptor is fetched from
            // "x/updates/updates.xml".
            if (!this.updateBaseUrl.endsWith("/")) {
                this.updateBaseUrl = this.updateBaseUrl + "/";
            }
            LOGGER.info("update service initialized");
        }
    }

    public void scheduleInitialUpdateCheck() {
        scheduleUpdate(initialDelay, checkPeriod);
    }

    /**
     * scheduler.shutdown stops new polls; a check already running is allowed to finish. It does
     * nothing if no schedule was ever started.
     */
    public void stopUpdateSchedule() {
        if (this.scheduler != null) {
            LOGGER.info("Stopping update scheduler...");
            this.scheduler.shutdown();
            LOGGER.info("Update scheduler stopped.");
        }
    }

    @Override
    public void shutdown() {
        stopUpdateSchedule();
    }

    @Override
    public int shutdownOrder() {
        return SHUTDOWN_ORDER;
    }

    @Override
    public Duration shutdownTimeout() {
        return SHUTDOWN_TIMEOUT;
    }

    /**
     * Synchronized with download and executeUpdate so that they never see the shared entry while
     * it is being replaced. The entry is overwritten on every call, even when the new result is
     * null.
     */
    public synchronized void checkForUpdate() throws Install4JFacade.UpdateCheckFailedException {
        if (!install4JFacade.updateFeatureEnabled()) {
            LOGGER.debug("Download update feature disabled.");
            return;
        }
        this.updateDescriptorEntry = fetchUpdateDescriptorEntry();
        // Only a usable entry dispatches ApplicationUpdateAvailableAction into the store;
        // otherwise the store is not notified.
        if (isUpdateAvailable(updateDescriptorEntry)) {
            String newVersion = this.updateDescriptorEntry.getNewVersion();
            LOGGER.debug("Download update feature available with new Version: {}", newVersion);
            store.dispatch(new ApplicationUpdateAvailableAction(newVersion));
        }
    }

    private void scheduleUpdate(Duration initialDelay, Duration checkPeriod) {
        if (!install4JFacade.updateFeatureEnabled()) {
            return;
        }
        // Replaces any earlier schedule so that two pollers never run side by side.
        if (this.scheduler != null) {
            LOGGER.info("Shutting down previous update scheduler before rescheduling...");
            this.scheduler.shutdown();
        }
        LOGGER.debug("Start timer with initial delay: {}, check period: {}", initialDelay, checkPeriod);
        // The timer uses LocalDateTime::now as its clock and starts from initialDelay, then
        // repeats every checkPeriod.
        PeriodicTimer updateCheckTimer = new PeriodicTimer("updateCheck",
                LocalDateTime::now,
                initialDelay,
                checkPeriod);
        LOGGER.info("Starting update scheduler...next check at {}", updateCheckTimer.getNextPeriodTime());
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Polls frequently; the timer decides when a check is actually due
        this.scheduler.scheduleAtFixedRate(() -> {
            // A task for scheduleAtFixedRate that throws suppresses all its later runs, so every
            // exception is caught here to keep polling alive.
            try {
                checkUpdatePeriodically(updateCheckTimer);
            } catch (Exception e) {
                LOGGER.error("Unexpected exception in periodic update check", e);
            }
        }, UPDATE_INITIAL_DELAY, schedulerPollInterval, schedulerPollTimeUnit);
        LOGGER.info("Update scheduler started");
    }

    private boolean isUpdateAvailable(UpdateDescriptorEntry updateDescriptorEntry) {
        // An entry counts as installable when it exists and is either not an archive or is a
        // single bundle; an archive that is not a single bundle is ignored.
        return updateDescriptorEntry != null && (!updateDescriptorEntry.isArchive() || updateDescriptorEntry.isSingleBundle());
    }

    public boolean isUpdateAvailable() {
        return isUpdateAvailable(this.updateDescriptorEntry);
    }

    /**
     * Throws when the descriptor cannot be obtained; getPossibleUpdateEntry yields the entry
     * offered as an update to this installation, or null when none applies.
     */
    private UpdateDescriptorEntry fetchUpdateDescriptorEntry() throws Install4JFacade.UpdateCheckFailedException {
        String updateUrl = updateBaseUrl + UPDATES_XML_FILENAME;
        LOGGER.debug("Checking Update with URL: {}", updateUrl);

        UpdateDescriptor updateDescriptor = install4JFacade.getUpdateDescriptor(updateUrl);

        UpdateDescriptorEntry updateDescriptorEntry = updateDescriptor.getPossibleUpdateEntry();

        LOGGER.debug("Found UpdateDescriptor with {} entries and possibleUpdateEntry={}",
                updateDescriptor.getEntries(),
                updateDescriptorEntry);
        return updateDescriptorEntry;
    }

    /**
     * Called on every poll but does real work only when the timer reports that the period has
     * elapsed.
     */
    void checkUpdatePeriodically(PeriodicTimer updateCheckTimer) {
        LOGGER.debug("Checking update periodically... next period time: {}", updateCheckTimer.getNextPeriodTime());
        if (updateCheckTimer.isNextPeriodTimeReached()) {
            try {
                checkForUpdate();
            } catch (Install4JFacade.UpdateCheckFailedException e) {
                LOGGER.warn("Error checking for online update periodically", e);
            } catch (RuntimeException r) {
                LOGGER.error("Unexpected error checking for online update periodically.", r);
                // The finally block still runs after this return, so the period restarts on every
                // outcome, including failures.
                return;
            } finally {
                updateCheckTimer.restartPeriod();
            }
        }
    }

    /**
     * Returns true at once if install4j reports the entry as already downloaded; otherwise it
     * launches the installer whose id comes from update.installer.id. Any launch exception returns
     * false.
     */
    public synchronized boolean download() {
        if (this.updateDescriptorEntry == null) {
            LOGGER.error("Update download was triggered, but update descriptor entry is null!");
            return false;
        }
        LOGGER.info("Descriptor comment: {}", updateDescriptorEntry.getComment());
        if (this.updateDescriptorEntry.isDownloaded()) {
            LOGGER.debug("Update already downloaded to: {}", AutomaticUpdate.getUpdateDir().getAbsolutePath());
            return true;
        }
        LOGGER.info("Update {} has to be downloaded. Start download.", updateDescriptorEntry.getNewVersion());
        try {
            install4JFacade.launch(applicationPropertiesProvider.get().getProperty("update.installer.id", ""));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Verification first fetches the sha256sums file from the update base URL. It checks the
     * signature from the descriptor entry against that file's bytes, and only when the signature
     * is valid writes the version marker and hands off to install4j.
     */
    public synchronized boolean executeUpdate() {
        if (this.updateDescriptorEntry == null) {
            LOGGER.error("Update install was triggered, but update descriptor entry is null!");
            return false;
        }
        byte[] signature = null;
        byte[] sha256sumsFileContent = null;
        try {
            // A missing attribute yields "*", which is not valid Base64, so decoding throws
            // IllegalArgumentException and the method returns false.
            String signatureBase64 = this.updateDescriptorEntry.getAdditionalAttribute("signature", "*");
            LOGGER.debug("Extracted signature from update descriptor entry: {}", signatureBase64);
            signature = Base64.getDecoder().decode(signatureBase64);
            sha256sumsFileContent = getFileFromURL(this.updateBaseUrl, SHA256SUMS_FILENAME);
        } catch (HttpStatusCodeException | URISyntaxException | IOException | InterruptedException |
                 IllegalArgumentException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.info("Online Update signature check failed", e);
            return false;
        }

        if (checkSignatureIsValid(sha256sumsFileContent, signature)) {
            LOGGER.debug("Signature is valid, installing update...");
            // Written before installing so that the next start can compare the marker with the new
            // version.
            persistCurrentVersionForPostUpdateCheck();
            return install4JFacade.executeUpdate();
        } else {
            LOGGER.error("Online update signature validation failed. Canceling online update...");
            return false;
        }
    }

    /**
     * Uses a 10-second request timeout; any status other than 200, e.g. 404, becomes
     * HttpStatusCodeException with the message "HTTP status code 404 received".
     */
    private byte[] getFileFromURL(String baseURL, String filename) throws URISyntaxException, IOException, InterruptedException, HttpStatusCodeException {
        HttpRequest request = HttpRequest.newBuilder(new URI(baseURL + filename))
                .timeout(DURATION_10_SECONDS)
                .GET()
                .build();

        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

        if (response.statusCode() != HTTP_STATUS_CODE_OK) {
            throw new HttpStatusCodeException(response.statusCode());
        }

        return response.body();
    }

    /**
     * Turns a verification exception into false, so executeUpdate treats an error like an invalid
     * signature.
     */
    private boolean checkSignatureIsValid(byte[] dataToVerify, byte[] signature) {
        try {
            return SignatureSupport.checkSignatureIsValid(dataToVerify, signature, UPDATE_SIGNING_PUBLIC_KEY_PATH);
        } catch (SignatureSupport.SignatureCheckException e) {
            LOGGER.error("Exception during online update signature validation", e);
            return false;
        }
    }

    /**
     * Both failure paths, a desktop that cannot browse or any error while building or opening the
     * URI, dispatch the same error notification through the store.
     */
    public void showChangelog() {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                URI changelogUri =
                        URI.create(this.applicationPropertiesProvider.get().getProperty("update.changelog.url"));

                desktop.browse(changelogUri);
            } catch (Exception e) {
                LOGGER.error("Could not open changelog in browser", e);
                store.dispatch(new NotificationAction(Notification.builder().
                        message(I18n.$("Could not open changelog in browser"))
                        .severity(NotificationSeverity.ERROR)
                        .build()));
            }
        } else {
            store.dispatch(new NotificationAction(Notification.builder().
                    message(I18n.$("Could not open changelog in browser"))
                    .severity(NotificationSeverity.ERROR)
                    .build()));
        }
    }

    /**
     * Compares build numbers as longs. For example, an attribute of "1200" and app.build.number
     * "1150" give true, while "1150" and "1150" give false. If either value is non-numeric,
     * parsing fails, the error is logged and the result is false.
     */
    public boolean isCriticalUpdate() {
        UpdateDescriptorEntry entry = this.updateDescriptorEntry;
        if (entry == null) {
            LOGGER.error("No update descriptor entry found!");
            return false;
        }
        String latestCriticalUpdateBuildNumberString = entry.getAdditionalAttribute(CRITICAL_UPDATE_ATTRIBUTE, "0");
        String actualBuildNumberString =
                this.applicationPropertiesProvider.get().getProperty("app.build.number");

        LOGGER.debug("actual build number = {} --- latest critical update build number = {}", actualBuildNumberString,
                latestCriticalUpdateBuildNumberString);

        boolean isUpdateCritical = false;
        try {
            long latestCriticalUpdateBuildNumber = Long.parseLong(latestCriticalUpdateBuildNumberString);
            long actualBuildNumber = Long.parseLong(actualBuildNumberString);
            isUpdateCritical = latestCriticalUpdateBuildNumber > actualBuildNumber;
        } catch (NumberFormatException e) {
            LOGGER.error("Could not parse build number.", e);
        }

        return isUpdateCritical;
    }

    /**
     * Package-visible way to set the shared entry without fetching a descriptor.
     */
    void setUpdateDescriptorEntry(UpdateDescriptorEntry updateDescriptorEntry) {
        this.updateDescriptorEntry = updateDescriptorEntry;
    }

    /**
     * Write failures are only logged, so the update can still proceed, but the post-update check
     * will then not fire.
     */
    public void persistCurrentVersionForPostUpdateCheck() {
        try {
            String currentVersion = getCurrentVersion();
            Path versionFile = getPreviousVersionFilePath();
            Files.writeString(versionFile, currentVersion, StandardCharsets.UTF_8);
            LOGGER.debug("Persisted current version {} to {}", currentVersion, versionFile);
        } catch (IOException e) {
            LOGGER.warn("Could not persist current version for post-update check", e);
        }
    }

    /**
     * Returns true only when a marker exists and its version differs from the running one. The
     * marker is deleted before the comparison, so it is reported at most once; if the delete or
     * read fails, the method returns false and the file may remain.
     */
    public boolean checkAndClearPostUpdateMarker() {
        Path versionFile = getPreviousVersionFilePath();
        if (!Files.exists(versionFile)) {
            return false;
        }
        try {
            String previousVersion = Files.readString(versionFile, StandardCharsets.UTF_8).trim();
            String currentVersion = getCurrentVersion();
            Files.deleteIfExists(versionFile);
            LOGGER.debug("Post-update check: previous={}, current={}", previousVersion, currentVersion);
            if (previousVersion.equals(currentVersion)) {
                return false;
            }
            LOGGER.info("Update completed successfully: {} -> {}", previousVersion, currentVersion);
            return true;
        } catch (IOException e) {
            LOGGER.warn("Could not read/delete previous version marker file", e);
            return false;
        }
    }

    private Path getPreviousVersionFilePath() {
        return this.fileUtils.getFlowConfigurationDirectory().resolve(PREVIOUS_VERSION_FILENAME);
    }

    /**
     * Joins version and build with "_", e.g. "2.3" and "1150" give "2.3_1150". Missing properties
     * give "unknown", so two builds without these properties compare as equal.
     */
    private String getCurrentVersion() {
        return this.applicationPropertiesProvider.get().getProperty("app.version", UNKNOWN)
                + "_"
                + this.applicationPropertiesProvider.get().getProperty("app.build.number", UNKNOWN);
    }

    /**
     * Checked exception so that executeUpdate can catch a non-200 response together with the I/O
     * and URI failures.
     */
    private static class HttpStatusCodeException extends Exception {
        public HttpStatusCodeException(int statusCode) {
            super("HTTP status code %d received".formatted(statusCode));
        }
    }
}
