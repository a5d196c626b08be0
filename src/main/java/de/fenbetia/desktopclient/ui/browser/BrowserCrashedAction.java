/*
 * Carries a crash report from BrowserBuilder's listeners to BrowserCrashEffects in three public
 * mutable fields set by the full constructor.
 */
package de.fenbetia.desktopclient.ui.browser;

import de.fenbetia.rx.models.SharedAction;

/**
 * Dispatched when a JxBrowser engine or renderer crashes.
 * The restartApplication flag indicates whether the entire FLOW application should restart.
 */
public class BrowserCrashedAction extends SharedAction {

  /** Identifies which engine crashed. */
  public String engineId;

  /** Human-readable reason describing the crash (e.g., "EngineCrashed (exit 1)" or "RenderProcessTerminated: CRASHED"). */
  public String reason;

  /** When true, the entire FLOW application should be restarted. */
  public boolean restartApplication;

  /**
   * Leaves both strings null and the restart flag false.
   */
  public BrowserCrashedAction() {
  }

  public BrowserCrashedAction(String engineId, String reason, boolean restartApplication) {
    this.engineId = engineId;
    this.reason = reason;
    this.restartApplication = restartApplication;
  }

}
