package de.fenbetia.desktopclient.core.report.jte.components.measurement;

/**
 * This aggregation is used to determine the number of nMeasurements at a given abpm recording.
 */
record DayNightDistribution(long nTotal, long nNight, long nDay) {

}
