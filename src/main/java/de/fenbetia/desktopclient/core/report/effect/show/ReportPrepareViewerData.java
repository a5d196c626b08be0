/*
 * Bundles the viewer request with the latest job and HxH state so that withLatestFrom can hand
 * them to flatMap as one value.
 */
package de.fenbetia.desktopclient.core.report.effect.show;

import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.job.JobState;

record ReportPrepareViewerData(ReportPrepareViewerAction action,
                               JobState jobState,
                               HxhState hxhState) {
}
