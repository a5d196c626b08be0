/*
 * Keeps the global Sentry scope tagged with application, operating system, database, installation
 * and client configuration details, and sends periodic startup pings and teaser-click events. Each
 * effect reacts to one action type, updates the shared tags map or user, then calls
 * configureSentry, which rewrites every tag and the user on the scope. Properties are applied once
 * in the constructor and again whenever an ApplicationPropertyChangedAction arrives. Only the
 * interval effect emits actions: it produces SentrySendStartupPingAction, which the ping effect
 * turns into a captured event.
 */
package de.fenbetia.desktopclient.core.sentry.effect;

import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationValidationSuccessAction;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.core.sentry.effect.startup.SentrySendStartupPingAction;
import de.fenbetia.desktopclient.core.sentry.effect.teaser.SentryTrackCartBpProTeaserClickAction;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.settings.effect.change.ApplicationPropertyChangedAction;
import de.fenbetia.desktopclient.job.actions.JobDepositBoxInitializeSuccessAction;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnectedAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role: Effects to configure Sentry scope.
 */

@Component
public class SentryEffects extends EffectCreator {
  private static final Logger LOGGER = LoggerFactory.getLogger(SentryEffects.class);

  public static final String TRIGGER_INITIAL_INFORMATION_INTERVAL = "Trigger Initial Information Interval";
  public static final String SEND_INITIAL_INFORMATION = "Send Initial Information";
  public static final String TRACK_CART_BP_PRO_TEASER_CLICK = "Track CART BP Pro Teaser Click";

  /**
   * Three days in seconds, 259200, used when sentry.startup.interval.seconds is not set.
   */
  public static final long DEFAULT_STARTUP_INTERVAL_SECONDS = TimeUnit.SECONDS.convert(3, TimeUnit.DAYS);

  private static final String NO_INTEGRATION_TAG = "NONE";

  private final ApplicationPropertiesProvider propertiesProvider;
  /**
   * A single User and tag map shared by all effects; entries are only overwritten, never removed,
   * so each configureSentry call republishes everything collected so far.
   */
  private final User user = new User();
  private final Map<String, String> tags = new HashMap<>();

  public SentryEffects(Store store, ApplicationPropertiesProvider propertiesProvider) {
    super(store);
    this.propertiesProvider = propertiesProvider;
    // Called from the constructor so the scope has version, OS and locale tags even before setup
    // registers any effect.
    applyApplicationProperties();
  }

  @Override
  @PostConstruct
  public void setup() {
    createEffect("Update Sentry Scope", () ->
      actions$.ofType(ApplicationPropertyChangedAction.class)
        .flatMap(a -> {
          applyApplicationProperties();
          // Returning an empty Observable makes this a side-effect-only effect that dispatches no
          // follow-up action.
          return Observable.empty();
        }));

    createEffect("Update Sentry Database UUID", () ->
      actions$.ofType(JobDepositBoxInitializeSuccessAction.class)
        .flatMap(a -> {
          tags.put("databaseId", a.databaseId);
          configureSentry();
          return Observable.empty();
        })
    );

    createEffect("Update Sentry Installation ID", () ->
      actions$
        .ofType(InstallationConfigurationLoadedAction.class)
        .flatMap(a -> {
          user.setId(a.getInstallationConfiguration().getInstallationId());
          configureSentry();
          return Observable.empty();
        })
    );

    createEffect("Update Sentry Client Configuration Tags", () ->
      actions$
        .ofType(ClientConfigurationValidationSuccessAction.class)
        .flatMap(a -> {
          ClientConfiguration config = a.getEntity();
          tags.put("language", config.getLanguage());
          tags.put("activeIntegrations", activeIntegrationsTag(config));
          tags.put("hxhEnabled", Boolean.toString(config.hasHxhToken()));
          configureSentry();
          return Observable.empty();
        })
    );

    createEffect(TRIGGER_INITIAL_INFORMATION_INTERVAL, () -> {
      Observable<ClientConfigurationValidationSuccessAction> config$ = actions$.ofType(ClientConfigurationValidationSuccessAction.class);
      Observable<JobDepositBoxInitializeSuccessAction> db$ = actions$.ofType(JobDepositBoxInitializeSuccessAction.class);
      Observable<ApplicationConnectedAction> connected$ = actions$.ofType(ApplicationConnectedAction.class);
      // combineLatest emits only after all three actions have arrived at least once, and take(1)
      // keeps the first such combination, so the ping timer starts once regardless of later
      // reconnects or revalidations.
      return Observable.combineLatest(connected$, config$, db$, Triple::of)
        .take(1)
        .flatMap(triple -> {
          // The interval is read once, when the timer starts, so a later change of
          // sentry.startup.interval.seconds does not reschedule it.
          long interval = propertiesProvider.get()
            .getLongProperty("sentry.startup.interval.seconds", DEFAULT_STARTUP_INTERVAL_SECONDS);
          // An initial delay of 0 sends the first ping immediately, then one every interval
          // seconds; with the default that is one now and one every three days while the app runs.
          return Observable.interval(0, interval, TimeUnit.SECONDS)
            .map(l -> new SentrySendStartupPingAction());
        });
    });

    createEffect(SEND_INITIAL_INFORMATION, () ->
      actions$.ofType(SentrySendStartupPingAction.class).flatMap(action -> {
        captureStartupEvent();
        return Observable.empty();
      })
    );

    createEffect(TRACK_CART_BP_PRO_TEASER_CLICK, () ->
      actions$.ofType(SentryTrackCartBpProTeaserClickAction.class).flatMap(action -> {
        captureCartBpProTeaserClickEvent();
        return Observable.empty();
      })
    );
  }

  private static String activeIntegrationsTag(ClientConfiguration config) {
    // Enums sort by declaration order before their names are joined, so the same set of
    // integrations always yields the same comma-separated tag, and an empty set yields
    // NO_INTEGRATION_TAG.
    String joined = config.getActiveIntegrations()
        .stream()
        .sorted()
        .map(Enum::name)
        .collect(Collectors.joining(","));
    return joined.isEmpty() ? NO_INTEGRATION_TAG : joined;
  }

  private void applyApplicationProperties() {
    ApplicationProperties properties = propertiesProvider.get();
    String appVersion = properties.getProperty("app.version");

    String osArch = propertiesProvider.getSystemProperty("os.arch");
    String osName = propertiesProvider.getSystemProperty("os.name");
    String osVersion = propertiesProvider.getSystemProperty("os.version");

    tags.put("appVersion", appVersion);
    tags.put("osArch", osArch);
    tags.put("osName", osName);
    tags.put("osVersion", osVersion);
    // Uses the JVM default locale as a BCP 47 tag, such as en-US, rather than any application
    // setting.
    tags.put("locale", Locale.getDefault().toLanguageTag());

    configureSentry();
  }

  private void configureSentry() {
    // Copies every accumulated tag and the shared user into the current scope, so the order in
    // which the updating effects run does not matter.
    Sentry.configureScope(scope -> {
      for (Map.Entry<String, String> entry : tags.entrySet()) {
        scope.setTag(entry.getKey(), entry.getValue());
      }
      scope.setUser(user);
    });
  }

  /**
   * Package-visible and returns the SentryId from captureEvent; the event carries only an INFO
   * message and takes its tags and user from the scope set above.
   */
  SentryId captureStartupEvent() {
    LOGGER.debug("Sending Startup Ping to Sentry");
    var event = new SentryEvent();
    var message = new Message();
    message.setMessage("Startup Ping");
    event.setMessage(message);
    event.setLevel(SentryLevel.INFO);
    return Sentry.captureEvent(event);
  }

  SentryId captureCartBpProTeaserClickEvent() {
    LOGGER.debug("Sending CART BP Pro teaser click to Sentry");
    var event = new SentryEvent();
    var message = new Message();
    message.setMessage("CART BP Pro Teaser Click");
    event.setMessage(message);
    event.setLevel(SentryLevel.INFO);
    return Sentry.captureEvent(event);
  }
}
