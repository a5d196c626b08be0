/*
 * Drives firmware sync through store actions. A timer emits check actions while credentials exist.
 * The check effect asks the API using the persisted version and answers with an up-to-date,
 * download or failure action. The download effect stores the binary and answers with success or
 * failure, and each success fans out into one device firmware check per known device. Blocking API
 * and file work runs on the IO scheduler and uses credentials and settings from the latest
 * HxhState at the time each action arrives. Setup first dispatches the persisted metadata, so
 * state reflects the stored firmware.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect;

import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.device.firmware.effect.check.DeviceFirmwareCheckAction;
import de.fenbetia.desktopclient.core.hxhapi.HxhApiClient;
import de.fenbetia.desktopclient.core.hxhapi.HxhSelectors;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadataResponse;
import de.fenbetia.desktopclient.core.hxhapi.firmware.HxhFirmwareStorageService;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.changelog.HxhFirmwareShowChangelogAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check.HxhFirmwareCheckAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check.HxhFirmwareCheckFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check.HxhFirmwareUpToDateAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.init.HxhFirmwareStateInitAction;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.ui.util.effect.open.link.DesktopUtil;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the firmware synchronization lifecycle:
 * - Polls HeartX API at configurable interval when credentials are available
 * - Downloads new firmware and stores it persistently
 * - Triggers device firmware checks after download completes
 * - Opens changelog URL from config in the default browser
 *
 * Responds to HxhFirmwareCheckAction for checks.
 * Automatically loads persisted firmware metadata on setup.
 */
@Component
public class HxhFirmwareEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhFirmwareEffects.class);

    /**
     * Delay before the first check each time polling starts or restarts; since switchMap restarts
     * the interval, every change of interval or credential presence waits these 5 seconds again.
     */
    private static final long INITIAL_DELAY_MS = 5000;

    private final HxhApiClient hxhApiClient;
    private final HxhFirmwareStorageService storageService;
    private final ApplicationPropertiesProvider propertiesProvider;
    private final DesktopUtil desktopUtil;

    public HxhFirmwareEffects(Store store, HxhApiClient hxhApiClient,
                              HxhFirmwareStorageService storageService,
                              ApplicationPropertiesProvider propertiesProvider,
                              DesktopUtil desktopUtil) {
        super(store);
        this.hxhApiClient = hxhApiClient;
        this.storageService = storageService;
        this.propertiesProvider = propertiesProvider;
        this.desktopUtil = desktopUtil;
    }

    @Override
    @PostConstruct
    public void setup() {
        // The effects below pair actions with the latest HxhState through withLatestFrom, so an
        // action that arrives before this stream has emitted anything is dropped.
        Observable<HxhState> hxhState$ = store.select(HxhSelectors.selectState);

        // Initialize state from persisted metadata first
        initializeStateFromPersistedMetadata();

        // Timer-based automatic firmware checks
        createEffect("Firmware polling timer", () ->
            hxhState$
                .map(state -> Pair.of(state.getSettings().firmwarePollInterval(), state.getCredentials() != null))
                .distinctUntilChanged()
                .doOnNext(config ->
                    LOGGER.info("Firmware polling config changed: interval={}s, hasCredentials={}",
                        config.getLeft().toSeconds(), config.getRight()))
                .<Action>switchMap(config -> {
                    // Only credential presence is compared, so swapping one set of credentials for
                    // another does not restart the timer. Without credentials an empty stream is
                    // returned, and switchMap uses it to cancel the previous interval. Example: an
                    // interval of 3600 s with credentials gives checks at 5 s, 3605 s and 7205 s;
                    // removing credentials stops them, and restoring them starts again at 5 s.
                    if (!config.getRight()) {
                        LOGGER.debug("Firmware polling paused: no credentials");
                        return Observable.empty();
                    }

                    // Each tick only emits a check action, and the check effect decides whether to
                    // call the API; an error anywhere in this chain is logged and ends this
                    // polling stream instead of propagating.
                    return Observable.interval(
                        INITIAL_DELAY_MS, config.getLeft().toMillis(), TimeUnit.MILLISECONDS
                    ).map(tick -> new HxhFirmwareCheckAction());
                })
                .doOnError(error -> LOGGER.error("Firmware polling timer error", error))
                .onErrorResumeNext(throwable -> Observable.empty())
        );

        // Check effect: HxhFirmwareCheckAction → CheckApi → HxhFirmwareDownloadAction or HxhFirmwareUpToDateAction
        createEffect("Firmware check", () ->
            actions$
                .ofType(HxhFirmwareCheckAction.class)
                .withLatestFrom(hxhState$, (action, state) -> Pair.of(action, state))
                .filter(pair -> {
                    // Skipped checks emit no action at all, so nothing reports them; a check that
                    // arrives while a download is running is dropped, not queued.
                    HxhState state = pair.getRight();

                    if (state.isFirmwareDownloadInProgress()) {
                        LOGGER.debug("Firmware check skipped: download in progress");
                        return false;
                    }

                    if (state.getCredentials() == null) {
                        LOGGER.debug("Firmware check skipped: no credentials");
                        return false;
                    }

                    return true;
                })
                .observeOn(Schedulers.io())
                .map(pair -> {
                    HxhFirmwareCheckAction action = pair.getLeft();
                    HxhState state = pair.getRight();

                    try {
                        // The current version comes from the metadata file on disk, not from
                        // state, and is null when none is stored, in which case the API is asked
                        // without a version.
                        String currentVersion = storageService.loadPersistedFirmware()
                            .map(FirmwareMetadata::version)
                            .orElse(null);

                        Optional<FirmwareMetadataResponse> response = hxhApiClient.checkForFirmwareUpdate(
                            currentVersion,
                            state.getCredentials(),
                            state.getSettings().requestTimeout()
                        );

                        // An empty response means no newer firmware; the persisted version, which
                        // may be null, is echoed in the up-to-date action.
                        if (response.isEmpty()) {
                            LOGGER.debug("Firmware up to date (API 404), current={}", currentVersion);
                            return new HxhFirmwareUpToDateAction(currentVersion)
                                .followingOn(action);
                        }

                        FirmwareMetadataResponse metadata = response.get();

                        LOGGER.info("New firmware available: version={}, current={}",
                            metadata.version(), currentVersion != null ? currentVersion : "none");

                        // The check does not download anything itself; it hands the metadata to
                        // the download effect as an action.
                        return new HxhFirmwareDownloadAction(
                            metadata.id(),
                            metadata.version(),
                            metadata.lastCriticalUpdate(),
                            metadata.downloadUrl()
                        ).followingOn(action);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Firmware check interrupted: {}", e.getMessage());
                        // Sets the interrupt flag again after catching the InterruptedException
                        // and before turning it into a failure action, so the IO thread still sees
                        // the interrupt.
                        Thread.currentThread().interrupt();
                        return new HxhFirmwareCheckFailureAction(e.getMessage())
                            .followingOn(action);
                    } catch (Exception e) {
                        // Any other exception, including runtime errors from the client, becomes a
                        // failure action with its message, which may be null, so this map never
                        // errors the effect stream.
                        LOGGER.warn("Firmware check failed: {}", e.getMessage());
                        return new HxhFirmwareCheckFailureAction(e.getMessage())
                            .followingOn(action);
                    }
                })
        );

        // Download effect: HxhFirmwareDownloadAction → Download binary → HxhFirmwareDownloadSuccessAction
        createEffect("Firmware download", () ->
            actions$
                .ofType(HxhFirmwareDownloadAction.class)
                .withLatestFrom(hxhState$, (action, state) -> Pair.of(action, state))
                .observeOn(Schedulers.io())
                .map(pair -> {
                    // observeOn runs these maps on a single worker in arrival order, so downloads,
                    // like checks, are processed one at a time; this effect itself does not skip
                    // duplicate download actions.
                    HxhFirmwareDownloadAction action = pair.getLeft();
                    HxhState state = pair.getRight();

                    try {
                        // The request metadata is rebuilt from the action's fields, and the
                        // credentials are those in state when the download action is handled, not
                        // when the check ran.
                        FirmwareMetadataResponse metadata = new FirmwareMetadataResponse(
                            action.id,
                            action.version,
                            action.lastCriticalUpdate,
                            action.downloadUrl
                        );

                        Path storedFile = storageService.downloadAndStore(
                            metadata,
                            state.getCredentials()
                        );

                        // The success action carries the full stored path as a string.
                        return new HxhFirmwareDownloadSuccessAction(
                            action.id,
                            action.version,
                            action.lastCriticalUpdate,
                            storedFile.toString()
                        ).followingOn(action);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Firmware download interrupted: {}", e.getMessage());
                        Thread.currentThread().interrupt();
                        return new HxhFirmwareDownloadFailureAction(e.getMessage())
                            .followingOn(action);
                    } catch (Exception e) {
                        LOGGER.warn("Firmware download failed: {}", e.getMessage());
                        return new HxhFirmwareDownloadFailureAction(e.getMessage())
                            .followingOn(action);
                    }
                })
        );

        // After firmware download success: trigger a device firmware check for every device
        // in the latest device state.
        createEffect("Check connected devices after firmware download", () -> {
            Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);

            return actions$
                .ofType(HxhFirmwareDownloadSuccessAction.class)
                .withLatestFrom(deviceState$, (action, deviceState) -> Pair.of(action, deviceState))
                .flatMap(pair -> {
                    DeviceState deviceState = pair.getRight();
                    HxhFirmwareDownloadSuccessAction action = pair.getLeft();
                    // One check action per device entity in the latest device state; when there
                    // are no devices, the success produces no actions.
                    return Observable.fromIterable(deviceState.getEntities())
                        .map(device -> new DeviceFirmwareCheckAction(device).followingOn(action));
                });
        });

        // Changelog effect: HxhFirmwareShowChangelogAction → open URL from config in default browser
        createEffect("Show firmware changelog", () ->
            actions$
                .ofType(HxhFirmwareShowChangelogAction.class)
                .flatMap(action -> {
                    // The URL is looked up each time the action arrives; this effect only opens
                    // the browser and emits no action.
                    String changelogUrl = propertiesProvider.get().getProperty("heartx.firmware.changelog.url");

                    desktopUtil.openLink(changelogUrl);

                    return Observable.empty();
                })
        );
    }

    /**
     * Initializes HxhState with persisted firmware metadata on application startup.
     */
    private void initializeStateFromPersistedMetadata() {
        // Nothing is dispatched when no metadata is stored or it cannot be read. Here only the
        // bare local file name is passed, whereas the download success action carries a full path.
        storageService.loadPersistedFirmware()
            .ifPresent(metadata -> {
                LOGGER.info(
                    "Initializing firmware state from persisted metadata. version={}, lastCriticalUpdate={}, localPath={}",
                    metadata.version(),
                    metadata.lastCriticalUpdate(),
                    metadata.localFileName() != null ? "present" : "absent"
                );

                store.dispatch(new HxhFirmwareStateInitAction(
                    metadata.id(),
                    metadata.version(),
                    metadata.lastCriticalUpdate(),
                    metadata.localFileName()
                ));
            });
    }
}
