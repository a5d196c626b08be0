/*
 * Drives the job stage workflow. Every workflow trigger action that carries a job, and the deposit
 * box initialization once for each job in the state, is evaluated against JobWorkflow by the
 * WorkflowEngine; the resulting stage transition and follow-up actions are emitted. The job is
 * taken from the job state, which already holds the reduced trigger, and falls back to the job the
 * action carries. The context holds the values JobGuards reads: whether an HxH token is
 * configured, this installation's id and the legacy id from the client configuration, and a lazy
 * check for the job's report file.
 */
package de.fenbetia.desktopclient.job.effects;

import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.configuration.InstallationConfigurationState;
import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowEngine;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.job.workflow.JobGuards;
import de.fenbetia.desktopclient.job.workflow.JobWorkflow;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobWorkflowEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobWorkflowEffects.class);

    private final WorkflowEngine workflowEngine;
    private final JobRepository jobRepository;

    public JobWorkflowEffects(Store store, WorkflowEngine workflowEngine, JobRepository jobRepository) {
        super(store);
        this.workflowEngine = workflowEngine;
        this.jobRepository = jobRepository;
    }

    @Override
    @PostConstruct
    public void setup() {
        createEffect("Job workflow on trigger actions", () -> actions$
                .ofType(WorkflowTriggerAction.class)
                .filter(action -> action.getEntity() instanceof Job)
                .flatMapIterable(action -> {
                    Job carried = (Job) action.getEntity();
                    Job job = store.getValue(JobState.class).find(carried.getId()).orElse(carried);
                    return evaluate(action, job);
                }));

        createEffect("Job workflow on deposit box initialization", () -> actions$
                .ofType(JobDepositBoxInitializeSuccessAction.class)
                .flatMapIterable(action -> {
                    List<Action> actions = new ArrayList<>();
                    for (Job job : store.getValue(JobState.class).getEntities()) {
                        actions.addAll(evaluate(action, job));
                    }
                    return actions;
                }));
    }

    private List<Action> evaluate(Action action, Job job) {
        try {
            return workflowEngine.evaluate(JobWorkflow.get(), context(action, job));
        } catch (Exception e) {
            LOGGER.error("Workflow evaluation of {} for job {} failed", action.type, job.getId(), e);
            return List.of();
        }
    }

    private WorkflowContext context(Action action, Job job) {
        ClientConfigurationState configState = store.getValue(ClientConfigurationState.class);
        ClientConfiguration config = configState != null ? configState.getConfig() : null;
        InstallationConfigurationState installation = store.getValue(InstallationConfigurationState.class);
        BooleanSupplier reportFilePresent = () -> jobRepository.getReportBlobPath(job) != null;
        return new WorkflowContext()
                .forAction(action)
                .withEntity(job)
                .with(JobGuards.KEY_HXH_TOKEN_CONFIGURED, config != null && config.hasHxhToken())
                .with(JobGuards.KEY_INSTALLATION_ID, installation != null ? installation.getInstallationId() : null)
                .with(JobGuards.KEY_LEGACY_INSTALLATION_ID, config != null ? config.getInstallationId() : null)
                .with(JobGuards.KEY_REPORT_FILE_PRESENT, reportFilePresent);
    }
}
