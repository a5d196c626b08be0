/*
 * Pairs a period's average with its goal. aboveGoal holds only when both are present and value is
 * at least the goal, so 135 against 135 counts.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

import jakarta.persistence.Embeddable;

@Embeddable
public record PeriodAverage(Integer value, Integer goal, boolean aboveGoal) {

    public static PeriodAverage of(Integer value, Integer goal) {
        return new PeriodAverage(value, goal, goal != null && value != null && value >= goal);
    }

}
