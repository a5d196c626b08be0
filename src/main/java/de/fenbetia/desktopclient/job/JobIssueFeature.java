/*
 * Reducer for the "jobIssue" slice. A merge action replaces, for each of its target jobs, the
 * issues of its group by its items, re-addressed to that job; without a group the items are only
 * added, replacing issues with the same id. Any other issues action adds its items the same way.
 * Deleting a job drops its issues.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.job.actions.JobDeleteSuccessAction;
import de.fenbetia.desktopclient.job.actions.JobIssuesAction;
import de.fenbetia.desktopclient.job.actions.JobIssuesMergeAction;
import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.store.Feature;

import io.avaje.inject.Component;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Component
public class JobIssueFeature extends Feature<JobIssueState> {

    public JobIssueFeature() {
        super("jobIssue");
        createReducer(JobIssueState.initialState(),
                on(JobIssuesMergeAction.class, JobIssueFeature::merge),
                on(JobIssuesAction.class, (state, action) -> state.toBuilder()
                        .entityMap(put(new LinkedHashMap<>(state.getEntityMap()), items(action)))
                        .build()),
                on(JobDeleteSuccessAction.class, (state, action) -> {
                    Map<String, JobIssue> issues = new LinkedHashMap<>(state.getEntityMap());
                    issues.values().removeIf(issue -> action.getEntity().getId().equals(issue.getJobId()));
                    return state.toBuilder().entityMap(Collections.unmodifiableMap(issues)).build();
                })
        );
    }

    @Override
    public Class<?> getEntityClass() {
        return JobIssue.class;
    }

    private static JobIssueState merge(JobIssueState state, JobIssuesMergeAction action) {
        List<JobIssue> items = items(action);
        // Without explicit targets the items stay with the jobs they name.
        Set<String> jobIds = action.getJobIds() != null
                ? Arrays.stream(action.getJobIds()).filter(Objects::nonNull).collect(Collectors.toSet())
                : items.stream().map(JobIssue::getJobId).collect(Collectors.toSet());
        String group = action.getIssueGroupKey();

        Map<String, JobIssue> issues = new LinkedHashMap<>(state.getEntityMap());
        if (group != null) {
            issues.values().removeIf(issue -> jobIds.contains(issue.getJobId()) && group.equals(issue.getIssueGroupKey()));
        }
        for (String jobId : jobIds) {
            put(issues, items.stream().map(item -> moveTo(item, jobId)).toList());
        }
        return state.toBuilder().entityMap(Collections.unmodifiableMap(issues)).build();
    }

    private static JobIssue moveTo(JobIssue issue, String jobId) {
        if (jobId.equals(issue.getJobId())) {
            return issue;
        }
        return issue.toBuilder()
                .id(jobId + "-" + issue.getIssueGroupKey() + "-" + issue.getIssueKey())
                .jobId(jobId)
                .build();
    }

    private static List<JobIssue> items(JobIssuesAction action) {
        return action.getItems() == null ? List.of()
                : Arrays.stream(action.getItems()).filter(Objects::nonNull).toList();
    }

    private static Map<String, JobIssue> put(Map<String, JobIssue> issues, List<JobIssue> items) {
        items.forEach(item -> issues.put(item.getId(), item));
        return Collections.unmodifiableMap(issues);
    }
}
