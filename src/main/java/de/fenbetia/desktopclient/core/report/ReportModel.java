/*
 * Marker interface that ties a report model to its source type T.
 */
package de.fenbetia.desktopclient.core.report;

public interface ReportModel<T> {

}
