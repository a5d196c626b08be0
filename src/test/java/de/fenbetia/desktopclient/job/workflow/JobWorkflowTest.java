/*
 * Evaluates JobWorkflow with the engine for a single job and action and checks which
 * JobStageTransitionAction, if any, the guards pick. A manual job stays in CREATE after creation,
 * while an HL7 job moves to READY_FOR_ASSIGNMENT. Validation leads to COMPLETED. A change at
 * COMPLETED emits nothing, while a change to a job without a stage leads to READY_FOR_ASSIGNMENT.
 */
package de.fenbetia.desktopclient.job.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.core.workflow.engine.WorkflowActionFactory;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowContext;
import de.fenbetia.desktopclient.core.workflow.engine.WorkflowEngine;
import de.fenbetia.desktopclient.job.actions.JobChangeSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.job.actions.JobValidateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobSource;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.rx.models.Action;

import java.util.List;

import org.junit.jupiter.api.Test;

class JobWorkflowTest {

    private final WorkflowEngine engine = new WorkflowEngine(new WorkflowActionFactory());

    /**
     * The context holds only the action and the entity, with no guard keys set.
     */
    private List<Action> evaluate(Job job, Action action) {
        return engine.evaluate(JobWorkflow.get(), new WorkflowContext().forAction(action).withEntity(job));
    }

    private static Job job(JobStage stage, JobSource source) {
        return Job.builder().id("j").stage(stage).jobSource(source).build();
    }

    @Test
    void guardsChooseTheTransition() {
        var manual = job(JobStage.CREATE, JobSource.MANUAL);
        // For a MANUAL source, creation emits no transition.
        assertTrue(evaluate(manual, new JobCreateSuccessAction(manual)).isEmpty());

        var external = job(JobStage.CREATE, JobSource.HL7);
        // Only the first emitted action is checked, and it must be a stage transition.
        var transition = assertInstanceOf(JobStageTransitionAction.class,
                evaluate(external, new JobCreateSuccessAction(external)).getFirst());
        assertEquals(JobStage.CREATE, transition.getFromStage());
        assertEquals(JobStage.READY_FOR_ASSIGNMENT, transition.toStage);

        var ready = job(JobStage.READY_FOR_VALIDATION, JobSource.MANUAL);
        var validated = assertInstanceOf(JobStageTransitionAction.class,
                evaluate(ready, new JobValidateSuccessAction(ready, "url")).getFirst());
        assertEquals(JobStage.COMPLETED, validated.toStage);
    }

    @Test
    void anActionWithoutATransitionFromTheStageChangesNothing() {
        var completed = job(JobStage.COMPLETED, JobSource.MANUAL);
        assertTrue(evaluate(completed, new JobChangeSuccessAction(completed)).isEmpty());
        // A job with a null stage still gets a transition to READY_FOR_ASSIGNMENT from a change.
        var created = job(null, JobSource.MANUAL);
        assertEquals(JobStage.READY_FOR_ASSIGNMENT, ((JobStageTransitionAction)
                evaluate(created, new JobChangeSuccessAction(created)).getFirst()).toStage);
    }
}
