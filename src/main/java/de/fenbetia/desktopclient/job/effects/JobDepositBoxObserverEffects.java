/*
 * Bridges deposit-box callbacks into store actions. Each observer callback pushes the removed,
 * added or updated job, or the newer-version exception, into its own PublishSubject. setup turns
 * these subjects into effects. Removals become delete-success actions, while additions and updates
 * pass through resolveConflict. Newer-version detections become a forced-update action.
 * PublishSubject does not replay earlier items, so anything pushed before an effect subscribes is
 * not delivered.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.depositbox.DepositEventObserver;
import de.fenbetia.depositbox.DepositItem;
import de.fenbetia.depositbox.NewerVersionDetectedException;
import de.fenbetia.desktopclient.core.entity.conflict.ConflictResolutionService;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.update.effect.forced.ApplicationForcedUpdateRequiredAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.actions.JobDeleteSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxConflictResolvedAction;
import de.fenbetia.desktopclient.job.actions.JobReadSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobDepositBoxObserverEffects extends EffectCreator implements DepositEventObserver<Job> {

    private final static Logger LOGGER = LoggerFactory.getLogger(JobDepositBoxObserverEffects.class);
    private final Subject<Job> objectRemoved = PublishSubject.create();
    private final Subject<Job> objectUpdated = PublishSubject.create();
    private final Subject<Job> objectCreated = PublishSubject.create();
    private final Subject<NewerVersionDetectedException> newerVersionDetected = PublishSubject.create();
    private final ConflictResolutionService conflictResolutionService;

    public JobDepositBoxObserverEffects(Store store, ConflictResolutionService conflictResolutionService) {
        super(store);
        this.conflictResolutionService = conflictResolutionService;
    }

    /**
     * Checks for a pending file version conflict; if none occurred, the regular read action is emitted.
     *
     * @param job   job in question
     * @param isNew if this a newly discovered job
     * @return conflict resolved action / read success action
     */
    private Observable<SharedAction> resolveConflict(final Job job, boolean isNew) {
        // The AtomicReference lets either lambda hand back its action. ifPresentOrElse runs
        // exactly one of them before result.get, so the emitted value is always set.
        final AtomicReference<SharedAction> result = new AtomicReference<>();
        // The conflict lookup receives no job, so any pending conflict is reported with whichever
        // job is being processed. When one is present, the job is emitted as conflict-resolved
        // instead of read-success.
        conflictResolutionService.popJobVersionConflict().ifPresentOrElse(c -> {
            LOGGER.warn("File conflict for {} found. Showing user notification.", c.winner());
            // The notification is dispatched directly rather than returned, so the effect still
            // emits exactly one action per job. Its message shows the parent directory of the
            // winning file's absolute path.
            store.dispatch(
                    new NotificationDialogAction(
                            Notification.builder()
                                    .title(I18n.$("Version conflict"))
                                    .message(I18n.$("A record with the same version identifier exists multiple times at path {0}. The most recently modified version has been selected as the leading one.", c.winner()
                                            .toAbsolutePath().getParent().toString()))
                                    .severity(NotificationSeverity.WARN)
                                    .build()
                    )
            );
            LOGGER.warn("Patching winner {} to new version.", c.winner());
            result.set(new JobDepositBoxConflictResolvedAction(job));
        }, () -> result.set(new JobReadSuccessAction(job.getId(), job, isNew)));
        return Observable.just(result.get());
    }

    @Override
    @PostConstruct
    public void setup() {
        // Removed jobs map straight to delete-success actions without any conflict check.
        this.createEffect("Job removed", () -> this.objectRemoved.map(JobDeleteSuccessAction::new));
        this.createEffect("Job created", () -> this.objectCreated.flatMap(job -> resolveConflict(job, true)));
        this.createEffect("Job updated", () -> this.objectUpdated.flatMap(job -> resolveConflict(job, false)));
        this.createEffect("Newer FLOW version detected at runtime",
                () -> this.newerVersionDetected.map(e -> {
                    LOGGER.warn("Runtime: DepositBox file written by newer FLOW version (detected={}, current={})",
                            e.getDetectedVersion(), e.getCurrentVersion());
                    return new ApplicationForcedUpdateRequiredAction();
                }));
    }

    @Override
    public void onRemoveObject(DepositItem dataItem, Job value) {
        // The callbacks only forward values into the subjects; all action creation happens in the
        // effects built by setup.
        this.objectRemoved.onNext(value);
    }

    @Override
    public void onUpdateObject(DepositItem dataItem, Job value) {
        this.objectUpdated.onNext(value);
    }

    @Override
    public void onAddObject(DepositItem dataItem, Job value) {
        this.objectCreated.onNext(value);
    }

    @Override
    public void onNewerVersionDetected(NewerVersionDetectedException e) {
        this.newerVersionDetected.onNext(e);
    }
}
