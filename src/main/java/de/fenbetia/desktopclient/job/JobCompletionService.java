/*
 * Completes a job that is ready for validation: it first applies the requested changes through
 * JobChangeService, then validates the job with a JobValidateAction and waits until the workflow
 * has moved the job on. A job without the VALIDATE permission is not validatable; a refused change
 * is returned as rejected; a failed or unanswered validation, or a failed write, is a failure.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.job.actions.JobValidateAction;
import de.fenbetia.desktopclient.job.actions.JobValidateFailureAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;
import de.fenbetia.rx.store.StoreAwait;

import io.avaje.inject.Component;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobCompletionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobCompletionService.class);

	/** Validation may call the HxH service, so it gets more time than a plain change. */
	static final Duration VALIDATION_TIMEOUT = Duration.ofSeconds(60);

	private final JobChangeService changeService;
	private final Store store;

	public sealed interface CompleteResult {

		record Completed(Job job) implements CompleteResult {}

		record NotValidatable() implements CompleteResult {}

		record Failed() implements CompleteResult {}

		record Rejected(JobChangeService.ApplyResult result) implements CompleteResult {}
	}

	public JobCompletionService(JobChangeService changeService, Store store) {
		this.changeService = changeService;
		this.store = store;
	}

	/**
	 * @param jobId   the id of the job to complete
	 * @param partial a job holding the values to write before completing
	 * @param fields  the dotted paths to take over from partial; may be empty
	 * @throws DirtyWriteException if the job was written elsewhere meanwhile
	 */
	public CompleteResult complete(String jobId, Job partial, Set<String> fields) throws DirtyWriteException {
		Optional<Job> current = changeService.find(jobId);
		if (current.isEmpty()) {
			return new CompleteResult.Rejected(new JobChangeService.ApplyResult.NotFound());
		}
		if (!changeService.permissionsOf(current.get()).getEntityPermissions().contains(JobPermission.VALIDATE)) {
			return new CompleteResult.NotValidatable();
		}
		Job job = current.get();
		if (!fields.isEmpty()) {
			JobChangeService.ApplyResult result;
			try {
				result = changeService.apply(jobId, partial, fields);
			} catch (IOException e) {
				LOGGER.error("Could not write job {} before completing it", jobId, e);
				return new CompleteResult.Failed();
			}
			if (!(result instanceof JobChangeService.ApplyResult.Written written)) {
				return new CompleteResult.Rejected(result);
			}
			job = written.job();
		}
		try {
			Action outcome = StoreAwait.dispatchAndAwaitOutcome(store, new JobValidateAction(job),
				Set.of(JobStageTransitionAction.class, JobValidateFailureAction.class), VALIDATION_TIMEOUT);
			if (outcome instanceof JobStageTransitionAction) {
				return new CompleteResult.Completed(changeService.find(jobId).orElse(job));
			}
			LOGGER.warn("Validation of job {} failed", jobId);
		} catch (TimeoutException e) {
			LOGGER.warn("Validation of job {} not finished within {}", jobId, VALIDATION_TIMEOUT);
		}
		return new CompleteResult.Failed();
	}
}
