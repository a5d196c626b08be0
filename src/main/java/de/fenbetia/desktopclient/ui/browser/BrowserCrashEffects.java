/*
 * Reacts to crash actions from the store. Every crash is logged and reported to Sentry, and only
 * crashes flagged for restart go on, after a short delay, to an application restart whose reason
 * names the engine and the cause. The effect is registered once, after construction.
 */
package de.fenbetia.desktopclient.ui.browser;

import de.fenbetia.desktopclient.ui.application.effect.restart.ApplicationRestartService;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BrowserCrashEffects extends EffectCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(BrowserCrashEffects.class);

  static final String HANDLE_BROWSER_CRASH_EFFECT = "Handle browser crash";
  static final String RESTART_REASON_PREFIX = "browser_crash: ";

  // Delay between the crash being reported and the application restart.
  private static final long RESTART_DELAY_MS = 500L;

  private final ApplicationRestartService restartService;

  public BrowserCrashEffects(Store store, ApplicationRestartService restartService) {
    super(store);
    this.restartService = restartService;
  }

  @PostConstruct
  @Override
  public void setup() {
    // The chain reports each BrowserCrashedAction before filtering, so crashes without a restart
    // still reach Sentry. RxJava's delay emits on its computation scheduler by default, so the
    // restart runs off the thread that dispatched the action.
    createEffect(
      HANDLE_BROWSER_CRASH_EFFECT,
      () -> this
        .actions$
        .ofType(BrowserCrashedAction.class)
        .doOnNext(this::logCrashToSentry)
        .filter(action -> action.restartApplication)
        .delay(RESTART_DELAY_MS, TimeUnit.MILLISECONDS)
        .flatMap(action -> {
          // Example: engine id "unknown" with reason "EngineCrashed (exit 1)" gives
          // "browser_crash: unknown / EngineCrashed (exit 1)".
          this.restartService.performRestart(RESTART_REASON_PREFIX + action.engineId + " / " + action.reason);
          // Returns an empty stream, so nothing follows the restart call downstream.
          return Observable.empty();
        })
    );
  }

  /**
   * Logs the crash and reports it to Sentry: FATAL when the application is restarted,
   * ERROR otherwise.
   */
  void logCrashToSentry(BrowserCrashedAction action) {
    LOGGER.error(
      "Browser crashed: engine={}, reason={}, restart={}",
      action.engineId,
      action.reason,
      action.restartApplication
    );
    // A single event carries the engine id, the reason and an action tag of automatic_restart or
    // crash_only, chosen by the same restart flag that picks the message.
    SentryEvent event = new SentryEvent();
    Message message = new Message();
    message.setMessage(
      action.restartApplication
        ? "Browser crashed, initiating automatic restart"
        : "Secondary browser crashed, no restart"
    );
    event.setMessage(message);
    event.setLevel(action.restartApplication ? SentryLevel.FATAL : SentryLevel.ERROR);
    event.setTag("engineId", action.engineId);
    event.setTag("reason", action.reason);
    event.setTag("action", action.restartApplication ? "automatic_restart" : "crash_only");
    Sentry.captureEvent(event);
  }
}
