/*
 * Keeps the job issues up to date. Once the job deposit box is first initialized, a
 * JobValidateJobsScheduledAction is emitted after the workspace's start delay and then at its
 * interval. Each scheduled action, each requested validation run and each action after which a
 * job must be validated again lets every IJobValidator check the affected jobs against the
 * current client configuration. A job's issues of a validator's group are replaced through a
 * JobIssuesMergeAction, which is only emitted when they differ from the issues in the store.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.WorkspaceSettingsState;
import de.fenbetia.desktopclient.job.IJobValidator;
import de.fenbetia.desktopclient.job.JobIssueState;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.IValidateJobAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobIssuesMergeAction;
import de.fenbetia.desktopclient.job.actions.JobPerformValidationAction;
import de.fenbetia.desktopclient.job.actions.JobValidateJobsScheduledAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobValidationEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobValidationEffects.class);

    /** Used when the workspace settings name no timing. */
    static final Duration DEFAULT_START_DELAY = Duration.ofMinutes(1);
    static final Duration DEFAULT_INTERVAL = Duration.ofMinutes(5);

    private final List<IJobValidator> validators;

    public JobValidationEffects(Store store, List<IJobValidator> validators) {
        super(store);
        // List.copyOf takes a snapshot that later changes to the injected list do not reach, and
        // it throws on a null list or null element; validators run in this list's order for each
        // job.
        this.validators = List.copyOf(validators);
    }

    @Override
    @PostConstruct
    public void setup() {
        // take(1) lets only the first initialization start the timer, so a later initialization
        // does not start a second one. With the defaults, scheduled actions follow at 1, 6, 11
        // minutes and so on after it.
        createEffect("Schedule job validation after DepositBox initialization", () -> actions$
                .ofType(JobDepositBoxInitializeSuccessAction.class)
                .take(1)
                .flatMap(action -> {
                    WorkspaceSettings settings = store.getValue(WorkspaceSettingsState.class).getSettings();
                    // Only a null timing field falls back to the default; the settings object
                    // itself must be present in the state.
                    Duration delay = Objects.requireNonNullElse(settings.getJobValidationStartDelay(), DEFAULT_START_DELAY);
                    Duration interval = Objects.requireNonNullElse(settings.getJobValidationInterval(), DEFAULT_INTERVAL);
                    return Observable.interval(delay.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS, Schedulers.io())
                            .map(tick -> (Action) new JobValidateJobsScheduledAction());
                }));

        // A JobPerformValidationAction that sets allJobs or names no jobs validates every job; one
        // that names jobs validates only those still in the state. Trigger actions without an
        // entity start no run. observeOn moves the validators off the thread that dispatches the
        // action.
        createEffect("Validate jobs", () -> Observable.merge(
                        actions$.ofType(JobValidateJobsScheduledAction.class)
                                .map(action -> new Run(action, allJobs())),
                        actions$.ofType(JobPerformValidationAction.class)
                                .map(action -> new Run(action, action.isAllJobs() || action.getToValidate() == null
                                        ? allJobs() : current(Arrays.asList(action.getToValidate())))),
                        actions$.ofType(IValidateJobAction.class)
                                .filter(action -> action.getEntity() != null)
                                .map(action -> new Run((Action) action, current(List.of(action.getEntity())))))
                .observeOn(Schedulers.io())
                .flatMapIterable(this::validate));
    }

    /**
     * The trigger is kept with the jobs so that every merge action it causes can be chained to it
     * through followingOn.
     */
    private record Run(Action trigger, Collection<Job> jobs) {
    }

    private Collection<Job> allJobs() {
        return store.getValue(JobState.class).getEntities();
    }

    /** The jobs as the state holds them now; jobs no longer in the state are left out. */
    private List<Job> current(Collection<Job> jobs) {
        // Jobs are looked up again by id, so validators see the state's current copy rather than
        // the copy the action carries. Null entries and ids missing from the state are dropped; a
        // job named twice is validated twice.
        JobState state = store.getValue(JobState.class);
        return jobs.stream().filter(Objects::nonNull)
                .map(job -> state.find(job.getId()))
                .flatMap(Optional::stream)
                .toList();
    }

    private List<Action> validate(Run run) {
        // The configuration and the issues are read once per run. All jobs in a run are checked
        // against the same snapshot, and merges emitted by this run do not change the comparison
        // for later jobs in it.
        ClientConfiguration config = store.getValue(ClientConfigurationState.class).getConfig();
        JobIssueState issueState = store.getValue(JobIssueState.class);
        List<Action> merges = new ArrayList<>();
        for (Job job : run.jobs()) {
            for (IJobValidator validator : validators) {
                try {
                    // An empty result counts as no issues, so a validator that returns empty for a
                    // job whose group still holds issues emits a merge with no issues for that
                    // group.
                    List<JobIssue> issues = validator.validate(job, config).orElse(List.of());
                    if (!sameIssues(issues, issueState.getEntities(i ->
                            job.getId().equals(i.getJobId()) && validator.group().equals(i.getIssueGroupKey())))) {
                        merges.add(new JobIssuesMergeAction(issues.toArray(new JobIssue[0]),
                                new String[]{job.getId()}, validator.group()).followingOn(run.trigger()));
                    }
                } catch (Exception e) {
                    // A failing validator emits no merge for that job and group, so the held
                    // issues stay as they were; the other validators and jobs of the run still go
                    // on.
                    LOGGER.error("Validator {} failed for job {}", validator.group(), job.getId(), e);
                }
            }
        }
        return merges;
    }

    private static boolean sameIssues(List<JobIssue> found, List<JobIssue> held) {
        // Issues match when their sets of id, type and message match; order, repeats and other
        // fields are ignored. For example, found issues [A, A] and held issues [A] count as the
        // same, and no merge is emitted.
        return summary(found).equals(summary(held));
    }

    private static Set<List<Object>> summary(List<JobIssue> issues) {
        return issues.stream()
                .map(issue -> Arrays.<Object>asList(issue.getId(), issue.getType(), issue.getMessage()))
                .collect(Collectors.toSet());
    }
}
