/*
 * Holds the all-day, daytime and night-time averages of one measured quantity with their goals,
 * any of which may be null, and turns them into a labelled table row.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

public record AverageValues(Integer valueAll,
                            Integer goalAll,
                            Integer valueDay,
                            Integer goalDay,
                            Integer valueNight,
                            Integer goalNight) {

    AverageValuesRow toRow(String label, String unit) {
        return new AverageValuesRow(label, unit,
                                    PeriodAverage.of(valueAll, goalAll),
                                    PeriodAverage.of(valueDay, goalDay),
                                    PeriodAverage.of(valueNight, goalNight));
    }

}
