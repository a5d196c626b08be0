/*
 * Immutable entity state for JobIssue values; initialState returns a builder-built instance with
 * no fields set beyond the EntityState defaults.
 */
package de.fenbetia.desktopclient.job;

import de.fenbetia.desktopclient.model.job.JobIssue;
import de.fenbetia.rx.state.EntityState;

import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@EqualsAndHashCode(callSuper = true)
public class JobIssueState extends EntityState<JobIssue> {

    public static JobIssueState initialState() {
        return builder().build();
    }
}
