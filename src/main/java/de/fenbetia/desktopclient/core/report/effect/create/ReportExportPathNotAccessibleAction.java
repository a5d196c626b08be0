package de.fenbetia.desktopclient.core.report.effect.create;

import de.fenbetia.rx.models.SharedAction;

/**
 * Signals that the configured report export directory is not accessible.
 */
public class ReportExportPathNotAccessibleAction extends SharedAction {
}
