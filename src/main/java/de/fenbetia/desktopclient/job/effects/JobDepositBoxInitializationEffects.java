/*
 * Drives initialization of the job repository whenever the client configuration's job data path is
 * validated or updated. Both configuration effects feed tryToChangeDataPath. It emits an
 * initialize action only when the repository reports a changed path, or a failure action when that
 * check throws. The initialize effect pairs the action with the latest installation id and opens
 * the repository. It reports success with the database id, a forced-update action when the stored
 * data was written by a newer version, or a generic failure. Every failure action ends up as an
 * error dialog.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.depositbox.NewerVersionDetectedException;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationSuccessAction;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.update.effect.forced.ApplicationForcedUpdateRequiredAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeFailureAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobDepositBoxInitializationEffects extends EffectCreator {

    private final static Logger LOGGER = LoggerFactory.getLogger(JobDepositBoxInitializationEffects.class);
    private final JobRepository jobRepository;

    public JobDepositBoxInitializationEffects(Store store, JobRepository jobRepository) {
        super(store);
        this.jobRepository = jobRepository;
    }

    @Override
    @PostConstruct
    public void setup() {

        this.createEffect("Init DepositBox Initialization on ClientConfiguration Validation Success", () -> {
            return actions$.ofType(ClientConfigurationValidationSuccessAction.class)
                    .filter(action -> Objects.nonNull(action.getEntity()))
                    .filter(action -> Objects.nonNull(action.getEntity().getJobDataPath()))
                    .flatMap(action -> {
                        return tryToChangeDataPath(action, action.getEntity());
                    })
            ;
        });

        this.createEffect("Init DepositBox Initialization on ClientConfiguration Update", () -> {
            return actions$.ofType(ClientConfigurationUpdateSuccessAction.class)
                    .filter(action -> Objects.nonNull(action.getEntity()))
                    .filter(action -> Objects.nonNull(action.getEntity().getJobDataPath()))
                    .flatMap(action -> {
                        return tryToChangeDataPath(action, action.getEntity());
                    })
            ;
        });

        this.createEffect("Initialize DepositBox", () -> {

            final Observable<String> installationId$ = store.select(InstallationConfigurationSelectors.selectInstallationId);
            return actions$.ofType(JobDepositBoxInitializeAction.class)
                    .withLatestFrom(installationId$, Pair::of)
                    .map(data -> {
                        JobDepositBoxInitializeAction action = data.getLeft();
                        String installationId = data.getRight();
                        LOGGER.info("Initialize DepositBox on Application Startup: {} {} {}", installationId, action.path, this);
                        try {
                            // init runs synchronously inside map, on whichever thread delivers the
                            // action. Each initialize action therefore yields exactly one result
                            // action.
                            jobRepository.init(installationId, Paths.get(action.path));
                            logJobDepositBoxValues();
                            // The database id is read after init, so the success action carries
                            // the id of the repository just opened.
                            return new JobDepositBoxInitializeSuccessAction(jobRepository.getDatabaseId()).followingOn(action);
                        } catch (NewerVersionDetectedException e) {
                            LOGGER.error("DepositBox was written by a newer FLOW version (detected={}, current={})",
                                    e.getDetectedVersion(), e.getCurrentVersion());
                            return new ApplicationForcedUpdateRequiredAction().followingOn(action);
                        } catch (Exception e) {
                            LOGGER.error("Failed to initialize DepositBox", e);
                            return new JobDepositBoxInitializeFailureAction().followingOn(action);
                        }
                    });
        });

        this.createEffect("Failed to initialize JobDepositBox", () -> {
            // Failures from the path check and from init lead to the same ERROR notification.
            return actions$.ofType(JobDepositBoxInitializeFailureAction.class)
                    .map(action ->
                            new NotificationDialogAction(Notification.builder()
                                    .title(I18n.$("Failed to access job data"))
                                    .message(I18n.$("An unexpected error while accessing job data occurred. If the problem persists please contact technical support for assistance."))
                                    .severity(NotificationSeverity.ERROR)
                                    .build())
                                    .followingOn(action)
                    );
        });

    }

    /**
     * Returns an empty observable when the path has not changed, so validating or updating an
     * unchanged configuration does not reopen the repository. Paths.get throws
     * InvalidPathException for a malformed string; that is caught here and turned into a failure
     * action.
     */
    private Observable<? extends Action> tryToChangeDataPath(Action action, ClientConfiguration clientConfiguration) {
        final String jobDataPath = clientConfiguration.getJobDataPath();
        Observable<? extends Action> result = Observable.empty();

        try {
            //If the configured data path has changed, the JobDepositBox is initialized again for the new path
            if (jobRepository.pathChanged(Paths.get(jobDataPath))) {
                result = Observable.just(new JobDepositBoxInitializeAction(jobDataPath).followingOn(action));
            }
        } catch (Exception e) {
            //The failure action leads to an error notification for the user
            LOGGER.error("Invalid path for Flow data: {}", jobDataPath, e);
            result = Observable.just(new JobDepositBoxInitializeFailureAction().followingOn(action));
        }

        return result;
    }

    private void logJobDepositBoxValues() {
        final String template = "\n=== JobDepositBox Values ===\n| Database ID: {}\n| Database Path: {}";
        LOGGER.info(template, jobRepository.getDatabaseId(), jobRepository.getPath());
    }
}
