/*
 * Serves the Job HTTP routes: the two reads come from the JobState in the Store, and the two
 * writes go to the change and completion services. Before either write calls its service, it turns
 * the JSON body into a set of leaf paths and refuses any path outside the writable set. That same
 * set is then passed to the service as the write's field scope. Each service result maps to a
 * response or a thrown API exception, and a DirtyWriteException from either service becomes a
 * conflict.
 */
package de.fenbetia.desktopclient.job.api;

import de.fenbetia.depositbox.DirtyWriteException;
import de.fenbetia.desktopclient.api.ApiRequest;
import de.fenbetia.desktopclient.api.ApiResponse;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.api.ApiRoutes;
import de.fenbetia.desktopclient.api.ConflictException;
import de.fenbetia.desktopclient.api.ForbiddenException;
import de.fenbetia.desktopclient.api.JsonPaths;
import de.fenbetia.desktopclient.api.NotFoundException;
import de.fenbetia.desktopclient.core.report.jte.abpm.JobReportViews;
import de.fenbetia.desktopclient.job.JobChangeService;
import de.fenbetia.desktopclient.job.JobCompletionService;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;

import java.util.List;
import java.util.Set;

import tools.jackson.databind.JsonNode;

/** The Job routes: reading the Job as the Store holds it, its Report view,
 *  changing it (`PATCH /api/jobs/:jobId`) and completing it
 *  (`POST /api/jobs/:jobId/complete`). */
@Component
public class JobRoutes implements ApiRoutes {

	/** The dotted leaf paths a request may write. */
	static final Set<String> WRITABLE_FIELDS = Set.of("findings.summary");

	private final JobChangeService changeService;
	private final JobCompletionService completionService;
	/**
	 * This class only reads the store, through JobState lookups; all writes go through the two
	 * services.
	 */
	private final Store store;

	public JobRoutes(final JobChangeService changeService, final JobCompletionService completionService,
	                 final Store store) {
		this.changeService = changeService;
		this.completionService = completionService;
		this.store = store;
	} // constructor

	@Override
	public void register(final ApiRouter router) {
		// Answers with the Job as the current JobState finds it, or a not-found refusal.
		router.addRoute("GET", "/api/jobs/:jobId", request -> ApiResponse.ok(job(request)));
		// The Report view of the Job; a missing view is a NOT_FOUND.
		router.addRoute("GET", "/api/jobs/:jobId/report-view", request -> ApiResponse.ok(
				JobReportViews.of(job(request))
						.orElseThrow(() -> new NotFoundException(JobApiError.REPORT_VIEW_NOT_AVAILABLE.name()))));
		router.addRoute("PATCH", "/api/jobs/:jobId", this::patch);
		router.addRoute("POST", "/api/jobs/:jobId/complete", this::complete);
	} // register

	private Job job(final ApiRequest request) throws NotFoundException {
		// Looks up the jobId path parameter in the store's current JobState; an unknown id throws
		// NotFoundException with the JOB_NOT_FOUND name.
		return this.store.getValue(JobState.class).find(request.pathParam("jobId"))
				.orElseThrow(() -> new NotFoundException(JobApiError.JOB_NOT_FOUND.name()));
	} // job

	private ApiResponse patch(final ApiRequest request) throws Exception {
		// The leaf paths of the body are the field scope of this write.
		final Set<String> modifiedFields = JsonPaths.leafPaths(
				request.bodyAs(JsonNode.class));
		// A body whose leaf paths are findings.summary and state yields [state], so the request is
		// refused with that list and the service never runs. A body with no leaf paths passes with
		// an empty scope.
		final List<String> outside = outside(modifiedFields);
		if (!outside.isEmpty())
			return ApiResponse.fieldsNotAccepted(outside);

		final JobChangeService.ApplyResult result;
		try {
			// The body is read a second time, now as a Job, and the service applies it only within
			// the field scope already checked.
			result = this.changeService.apply(request.pathParam("jobId"), request.bodyAs(Job.class), modifiedFields);
		} catch (final DirtyWriteException e) {
			// The Job moved between read and write.
			throw new ConflictException(JobApiError.JOB_CHANGED_MEANWHILE.name(), e);
		} // catch
		// There is no default branch, so every ApplyResult variant must be listed here.
		return switch (result) {
			case JobChangeService.ApplyResult.NotFound notFound ->
					throw new NotFoundException(JobApiError.JOB_NOT_FOUND.name());
			// Forbidden carries the fields the service refused, and they become the detail of the
			// refusal.
			case JobChangeService.ApplyResult.Forbidden forbidden ->
					throw new ForbiddenException(forbidden.fields());
			case JobChangeService.ApplyResult.Written written ->
					ApiResponse.ok(written.job());
		}; // switch
	} // patch

	/** `POST /api/jobs/:jobId/complete`: checks the field scope, then lets
	 *  the {@link JobCompletionService} validate and write the completed Job,
	 *  and maps its result to the response. */
	private ApiResponse complete(final ApiRequest request) throws Exception {
		final Set<String> modifiedFields = JsonPaths.leafPaths(
				request.bodyAs(JsonNode.class));
		final List<String> outside = outside(modifiedFields);
		if (!outside.isEmpty())
			return ApiResponse.fieldsNotAccepted(outside);

		final JobCompletionService.CompleteResult result;
		try {
			// Completion gets the same checked scope; the service both validates and writes.
			result = this.completionService.complete(request.pathParam("jobId"),
					request.bodyAs(Job.class), modifiedFields);
		} catch (final DirtyWriteException e) {
			// The Job moved between read and completing write.
			throw new ConflictException(JobApiError.JOB_CHANGED_MEANWHILE.name(), e);
		} // catch
		return switch (result) {
			case JobCompletionService.CompleteResult.Completed completed ->
					ApiResponse.ok(completed.job());
			// A Job that cannot be validated is answered with a conflict response rather than a
			// thrown exception.
			case JobCompletionService.CompleteResult.NotValidatable ignored ->
					ApiResponse.conflict(JobApiError.JOB_NOT_VALIDATABLE.name());
			case JobCompletionService.CompleteResult.Failed ignored ->
					ApiResponse.internalError(JobApiError.JOB_COMPLETION_FAILED.name());
			// Rejected wraps the save result that was refused; refusal turns it into the matching
			// exception, which is thrown here.
			case JobCompletionService.CompleteResult.Rejected rejected ->
					throw refusal(rejected.result());
		}; // switch
	} // complete

	/** The exception for a save the engine refused. */
	private static Exception refusal(final JobChangeService.ApplyResult result) {
		// Written cannot describe a refused save, so this case yields an IllegalStateException.
		return switch (result) {
			case JobChangeService.ApplyResult.NotFound ignored ->
					new NotFoundException(JobApiError.JOB_NOT_FOUND.name());
			case JobChangeService.ApplyResult.Forbidden forbidden ->
					new ForbiddenException(forbidden.fields());
			case JobChangeService.ApplyResult.Written ignored ->
					new IllegalStateException("A refused save cannot be Written");
		}; // switch
	} // refusal

	/** Fields the request touches outside {@link #WRITABLE_FIELDS}. */
	private static List<String> outside(final Set<String> fields) {
		// Keeps only the paths not in WRITABLE_FIELDS; the list is unmodifiable and empty when
		// every path is writable.
		return fields.stream()
				.filter(f -> !WRITABLE_FIELDS.contains(f))
				.toList();
	} // outside

}
