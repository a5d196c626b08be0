/*
 * Produces BrowserBuilder instances from a singleton bean. Each builder gets its own new user-data
 * directory under the configuration directory's jxbrowser folder, and container switches are added
 * when needed. After construction the bean sweeps the sub-directories left by earlier runs, which
 * happens before this bean can hand out any builder that creates a new one. The rendering mode
 * comes from an injected provider unless the caller passes one.
 */
package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;

import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.PostConstruct;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BrowserBuilderFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(BrowserBuilderFactory.class);

  static final String JXBROWSER_DATA_DIRECTORY = "jxbrowser";

	Provider<RenderingMode> renderingModeProvider;
	ApplicationPropertiesProvider applicationPropertiesProvider;

	protected Store store;

	FileUtils fileUtils;

	@Inject
	public BrowserBuilderFactory(
    Provider<RenderingMode> renderingModeProvider,
    ApplicationPropertiesProvider applicationPropertiesProvider,
    Store store,
    FileUtils fileUtils
  ) {
		this.renderingModeProvider = renderingModeProvider;
		this.applicationPropertiesProvider = applicationPropertiesProvider;
		this.store = store;
    this.fileUtils = fileUtils;
	}

  /**
   * Cleans up the user-data directories left in {config_dir}/jxbrowser/ by previous launches.
   */
  @PostConstruct
  public void cleanUpPreviousUserDataDirs() {
    Path jxbrowserDir = this.fileUtils.getFlowConfigurationDirectory()
      .resolve(JXBROWSER_DATA_DIRECTORY);
    // On a first launch the folder was never created, so there is nothing to clean.
    if (!Files.exists(jxbrowserDir)) {
      return;
    }
    // Only sub-directories are passed to cleanUpDirectory, and plain files in the folder are left
    // alone. A listing failure is logged instead of stopping the bean's creation.
    try (Stream<Path> entries = Files.list(jxbrowserDir)) {
      entries
        .filter(Files::isDirectory)
        .forEach(dir -> this.fileUtils.cleanUpDirectory(dir));
    } catch (IOException e) {
      LOGGER.warn("Failed to clean up previous JxBrowser user data directories", e);
    }
  }

	public BrowserBuilder newBuilder() {
		return newBuilder(this.renderingModeProvider.get());
	}

	/**
	 * Each call creates a new builder with a distinct userDataDir under {config_dir}/jxbrowser/.
	 */
	public BrowserBuilder newBuilder(RenderingMode renderingMode) {
    // A random UUID per call keeps engines from sharing a data directory, giving for example
    // <config>/jxbrowser/<uuid>.
    Path userDataDir = this.fileUtils.getFlowConfigurationDirectory()
      .resolve(JXBROWSER_DATA_DIRECTORY)
      .resolve(UUID.randomUUID().toString());

		BrowserBuilder browserBuilder = createBuilder(
      EngineOptions.newBuilder(renderingMode).userDataDir(userDataDir),
      this.applicationPropertiesProvider.get()
    );

		// Both conditions must hold: on other systems the property is ignored, and on Linux it
		// defaults to false when unset.
		if (isLinux() && this.applicationPropertiesProvider.getSystemPropertyAsBool("flow.browser.container-mode", false)) {
			LOGGER.warn("{} is set: Chromium sandbox is disabled", "flow.browser.container-mode");
			browserBuilder.withContainerSwitches();
		}

		return browserBuilder;
	}

	private boolean isLinux() {
		String osName = this.applicationPropertiesProvider.getSystemProperty("os.name");
		// A missing os.name counts as not Linux.
		return osName != null && osName.startsWith("Linux");
	}

	/**
	 * Overridable hook that wraps the prepared options and the application properties in a
	 * BrowserBuilder bound to the shared store.
	 */
	protected BrowserBuilder createBuilder(EngineOptions.Builder builder, ApplicationProperties applicationProperties) {
		return new BrowserBuilder(builder, applicationProperties, this.store);
	}
}
