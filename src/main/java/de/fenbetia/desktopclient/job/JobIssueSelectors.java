/*
 * Static selectors over JobIssueState.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

public final class JobIssueSelectors {

    private JobIssueSelectors() {
    }

    /**
     * Returns the whole JobIssueState unchanged, so subscribers see the full issue slice rather
     * than a projection of it.
     */
    public static final TypedSelector<JobIssueState, JobIssueState> selectState =
            Selectors.createSelector(JobIssueState.class, s -> s);
}
