/*
 * Static selectors over JobState for the reactive store: the whole state, the selected job and the
 * entity collection. Each is built with Selectors.createSelector, bound to JobState.class.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.rx.state.EntityState;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;

import java.util.Collection;

public final class JobSelectors {

    /**
     * Private so the class holds only the shared selector constants.
     */
    private JobSelectors() {
        // static class
    }

    public static final TypedSelector<JobState, JobState> selectState =
            Selectors.createSelector(JobState.class, s -> s);

    public static final TypedSelector<JobState, Job> selectSelectedJob =
            Selectors.createSelector(JobState.class, JobState::getSelectedJob);

    public static final TypedSelector<JobState, Collection<Job>> selectEntities =
            Selectors.createSelector(JobState.class, EntityState::getEntities);

}
