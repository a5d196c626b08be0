/*
 * Assembles a JxBrowser engine and browser through a fluent chain. Each option call replaces the
 * wrapped EngineOptions.Builder with the one its call returns or records crash-handling settings,
 * and build() turns the options into an engine with one browser. Crash events from the engine and
 * from the render process become BrowserCrashedAction dispatches on the shared store, tagged with
 * the engine id and the restart flag. If setup fails after the engine exists, the engine is closed
 * before the error propagates.
 */
package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.RenderProcessTerminated;
import com.teamdev.jxbrowser.browser.event.TerminationStatus;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.InvalidLicenseException;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.service.JxBrowserEngineFactory;
import de.fenbetia.rx.store.Store;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(BrowserBuilder.class);

	/**
	 * Chromium switches for running inside containers without kernel sandbox support:
	 * the sandbox, shared memory usage, GPU and software rasterizer are disabled.
	 * Applied on Linux when the {@code flow.browser.container-mode} system property is set.
	 */
	public static final List<String> CONTAINER_SWITCHES = List.of(
		"--no-sandbox",
		"--disable-dev-shm-usage",
		"--disable-gpu",
		"--disable-software-rasterizer"
	);

	protected EngineOptions.Builder builder;
	protected ApplicationProperties applicationProperties;
	private final Store store;
	/**
	 * Defaults used in crash actions when withEngineId or restartApplicationOnCrash is not called.
	 * The listeners read these fields when an event fires, not when build() runs.
	 */
	private String engineId = "unknown";
	private boolean restartOnCrash = false;

	public BrowserBuilder( EngineOptions.Builder builder, ApplicationProperties applicationProperties, Store store ) {
		this.builder = builder;
		this.applicationProperties = applicationProperties;
		this.store = store;
	}

	public BrowserBuilder withDefaultOptions() {
		// Besides adding the Chromium switches, this step sets the license key from the
		// jxbrowser.license-key property.
		this.builder = this.builder
				.disableTouchMenu()
				.addSwitch("--disable-autofill-keyboard-accessory-view")
				.addSwitch("--disable-translate")
				.addSwitch("--disable-features=AutofillServerCommunication,AutofillCreditCardUpload,AutofillEnableHeuristicPredictions,AutofillEnableManualFallback,AutofillPreventOverfilling,SingleClickAutofill,AutofillTouchToFillCreditCard,AutofillTouchToFillCreditCardAndroid,FormAssistantChromeService,NativeNotifications,NetworkTimeServiceQuerying,OptimizationGuideManifestBroker")
				.licenseKey(applicationProperties.getProperty("jxbrowser.license-key"));
		return this;
	}

	public BrowserBuilder withContainerSwitches() {
		for (String containerSwitch : CONTAINER_SWITCHES) {
			this.builder = this.builder.addSwitch(containerSwitch);
		}
		return this;
	}

	public BrowserBuilder withRemoteDebugging() {
		// The port is fixed at 9223 for every builder that calls this.
		this.builder = this.builder.remoteDebuggingPort(9223);
		return this;
	}

	public BrowserBuilder withEngineId(String engineId) {
		this.engineId = engineId;
		return this;
	}

	public BrowserBuilder restartApplicationOnCrash() {
		this.restartOnCrash = true;
		return this;
	}

	public BrowserBuilder addScheme(Scheme scheme, InterceptUrlRequestCallback interceptor) {
		this.builder = this.builder.addScheme(scheme, interceptor);
		return this;
	}

	public Browser build() throws InvalidLicenseException {
		EngineOptions engineOptions = this.builder.build();
		// An InvalidLicenseException from engine creation is thrown before the try, when no engine
		// exists yet to close.
		Engine engine = JxBrowserEngineFactory.create(engineOptions);
		try {
			engine.profiles().defaultProfile().preferences().disableAutofill();
			registerEngineCrashListener(engine);
			Browser browser = engine.newBrowser();
			registerBrowserCrashListener(browser);
			return browser;
		} catch (RuntimeException exception) {
			try {
				// A failure while closing is attached as suppressed, so the original setup error
				// is still the one thrown.
				engine.close();
			} catch (RuntimeException closeFailure) {
				exception.addSuppressed(closeFailure);
			}
			throw exception;
		}
	}

	private void registerEngineCrashListener(Engine engine) {
		engine.on(EngineCrashed.class, event -> {
			LOGGER.error("JxBrowser engine crashed: engine={}, exitCode={}", engineId, event.exitCode());
			// Example: exit code 1 gives the reason "EngineCrashed (exit 1)".
			store.dispatch(new BrowserCrashedAction(engineId, "EngineCrashed (exit " + event.exitCode() + ")", restartOnCrash));
		});
	}

	/**
	 * Dispatches a {@link BrowserCrashedAction} when the render process terminates abnormally.
	 * Package-visible for tests, which build a browser without an engine.
	 */
	void registerBrowserCrashListener(Browser browser) {
		browser.on(RenderProcessTerminated.class, event -> {
			TerminationStatus status = event.status();
			// Only abnormal statuses produce a crash action; a NORMAL_TERMINATION dispatches
			// nothing.
			if (status != TerminationStatus.NORMAL_TERMINATION) {
				LOGGER.error("Browser render process terminated: engine={}, status={}", engineId, status);
				store.dispatch(new BrowserCrashedAction(engineId, "RenderProcessTerminated: " + status, restartOnCrash));
			}
		});
	}
}
