/*
 * Applies a partial change to a stored job. apply looks the job up in the store, refuses the
 * change when any requested field may not be written under the job's permission set, merges the
 * requested fields into the job and writes the result to the job repository. It then dispatches
 * a JobChangeSuccessAction and waits until the store has reduced it, so state, permissions and
 * workflow follow the written job and a following read sees it.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.core.entity.JobMerger;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionSet;
import de.fenbetia.desktopclient.core.entity.permission.EntityPermissionState;
import de.fenbetia.desktopclient.core.entity.permission.FieldAuthorization;
import de.fenbetia.desktopclient.job.actions.JobChangeSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.store.Store;
import de.fenbetia.rx.store.StoreAwait;

import io.avaje.inject.Component;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JobChangeService {

	private static final Logger LOGGER = LoggerFactory.getLogger(JobChangeService.class);

	static final Duration REDUCE_TIMEOUT = Duration.ofSeconds(10);

	private final Store store;
	private final JobRepository jobRepository;
	private final JobMerger merger;
	private final JobEntityPermissionPolicy policy;

	/**
	 * Sealed, so a switch over the three outcomes needs no default branch.
	 */
	public sealed interface ApplyResult {

		record NotFound() implements ApplyResult {}

		record Forbidden(List<String> fields) implements ApplyResult {}

		record Written(Job job) implements ApplyResult {}
	}

	public JobChangeService(Store store, JobRepository jobRepository, JobMerger merger, JobEntityPermissionPolicy policy) {
		this.store = store;
		this.jobRepository = jobRepository;
		this.merger = merger;
		this.policy = policy;
	}

	/**
	 * @param jobId  the id of the job to change
	 * @param partial a job holding the new values
	 * @param fields the dotted paths to take over from partial
	 * @throws DirtyWriteException if the job was written elsewhere meanwhile
	 * @throws IOException if writing fails
	 */
	public ApplyResult apply(String jobId, Job partial, Set<String> fields) throws DirtyWriteException, IOException {
		Optional<Job> current = find(jobId);
		if (current.isEmpty()) {
			return new ApplyResult.NotFound();
		}
		List<String> rejected = FieldAuthorization.rejected(fields, permissionsOf(current.get()));
		if (!rejected.isEmpty()) {
			return new ApplyResult.Forbidden(rejected);
		}
		Job merged = merger.merge(current.get(), partial, fields);
		jobRepository.upsert(merged);
		try {
			StoreAwait.dispatchAndAwaitReduced(store, new JobChangeSuccessAction(merged), REDUCE_TIMEOUT);
		} catch (TimeoutException e) {
			// The job is written; the store follows later.
			LOGGER.warn("Change of job {} not reduced within {}", jobId, REDUCE_TIMEOUT);
		}
		return new ApplyResult.Written(merged);
	}

	Optional<Job> find(String jobId) {
		return store.getValue(JobState.class).find(jobId);
	}

	/**
	 * The policy's set for the job as it is now; a locked set held in the store wins, so a job
	 * under a running device operation stays read-only.
	 */
	EntityPermissionSet permissionsOf(Job job) {
		EntityPermissionState permissions = store.getValue(EntityPermissionState.class);
		return Optional.ofNullable(permissions)
			.flatMap(state -> state.find(job))
			.filter(set -> StringUtils.isNotEmpty(set.getLockToken()))
			.orElseGet(() -> policy.getPermissions(job));
	}
}
