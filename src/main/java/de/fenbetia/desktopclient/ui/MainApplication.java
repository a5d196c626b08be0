/*
 * Parses the command-line arguments and runs one of four modes: print help, clean up application
 * data, create a report, or start the Swing UI. Logging is prepared first so every later step can
 * log, and the log level and system properties given on the command line are applied before any
 * mode runs. Cleanup and report modes initialize Sentry, build a bean scope, use its repositories
 * and services, then call the scope's ShutDownManager before the scope is closed. Parse and
 * logging-configuration errors print help (once the arguments are parsed) and exit with status 1,
 * and any other failure also exits with 1.
 */
package de.fenbetia.desktopclient.ui;

import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.sentry.SentryBreadcrumbSanitizer;
import de.fenbetia.desktopclient.core.sentry.SentryDeviceContextDecorator;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.util.LogConfigurer;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.ui.application.effect.shutdown.ShutDownManager;
import de.fenbetia.desktopclient.ui.application.effect.startup.StartUpManager;
import de.fenbetia.desktopclient.ui.cli.CommandLineParameterSupport;
import de.fenbetia.desktopclient.ui.cli.CreateReportCommand;

import io.avaje.inject.BeanScope;
import io.sentry.Sentry;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainApplication.class);

    /**
     * set this flag if gui has already be invoked
     */
    private boolean guiStarted = false;

    public static void main(String[] args) {
        var mainApplication = new MainApplication();
        mainApplication.configureAndStart(args);
    }

    /**
     * Option handling comes before the mode checks, so a log level or system property given with
     * help, cleanup or report still applies to that mode. The checks run in a fixed order: help
     * beats cleanup, and cleanup beats report creation.
     */
    void configureAndStart(String[] args) {
        System.setProperty("apple.awt.application.appearance", "system");

        var commandLine = new CommandLineParameterSupport();

        try {
            // configure logging as early as possible
            var logConfigurer = createLogConfigurer();

            commandLine.parseArguments(args);
            if (commandLine.hasLogLevelOption()) {
                // override log level by command line argument
                logConfigurer.reconfigure("ROOT", commandLine.getLogLevel());
            }
            if (commandLine.hasSystemPropertyOptions()) {
                // These properties are set before initializeSentry reads flow.disable.sentry, so
                // passing that property here turns Sentry off for every mode.
                setSystemProperties(commandLine.getSystemProperties());
            }

            if (commandLine.isPrintHelp()) {
                commandLine.printHelp();
                return;
            }

            if (commandLine.isCleanUpOption()) {
                cleanUpApplicationData(logConfigurer, commandLine.hasRemoveAllData());
                return;
            }

            if (commandLine.isCreateReportOption()) {
                createReport(logConfigurer, commandLine);
                return;
            }

            startApplicationWithUI(logConfigurer);

        } catch (ParseException | LogConfigurer.InvalidLoggingConfigException parseException) {
            // An unrecognized option is logged with its message only; other parse or
            // logging-configuration errors are logged with the stack trace.
            if (parseException instanceof UnrecognizedOptionException) {
                LOGGER.error("Failed parsing command line arguments. {}", parseException.getMessage());
            } else {
                LOGGER.error("Failed parsing command line arguments:", parseException);
            }
            commandLine.printHelp();
            systemExit(1);
        } catch (Exception e) {
            LOGGER.error("Application failure. System exit caused by", e);
            // guiStarted becomes true only after Sentry has initialized on the UI path, so
            // failures in cleanup, report creation or earlier startup exit without a dialog.
            if (guiStarted) {
                JOptionPane.showMessageDialog(null, I18n.$("An unexpected error occurred that prevents the application from starting up, please contact your technical support."), I18n.$("Error"), JOptionPane.ERROR_MESSAGE);
            }
            systemExit(1);
        }
    }

    /**
     * invokeLater only schedules StartUpManager on the Swing event thread and returns, so
     * exceptions raised inside invokeGui never reach the handlers in configureAndStart.
     */
    private void startApplicationWithUI(LogConfigurer logConfigurer) throws Exception {
        initializeSentry(logConfigurer);
        guiStarted = true;
        SwingUtilities.invokeLater(this::invokeGui);
    }

    private void cleanUpApplicationData(LogConfigurer logConfigurer, boolean removeData) throws Exception {
        initializeSentry(logConfigurer);
        // try-with-resources closes the bean scope even when cleanup throws, but
        // shutdownApplication is then skipped.
        try (var beanScope = buildBeanScope()) {
            var jobRepository = beanScope.get(JobRepository.class);
            var clientConfigurationRepository = beanScope.get(ClientConfigurationRepository.class);
            cleanUpApplicationData(clientConfigurationRepository, jobRepository, removeData);
            beanScope.get(ShutDownManager.class).shutdownApplication();
        }
    }

    private void createReport(LogConfigurer logConfigurer, CommandLineParameterSupport commandLine) throws Exception {
        initializeSentry(logConfigurer);
        try (var beanScope = buildBeanScope()) {
            var jobRepository = beanScope.get(JobRepository.class);
            var reportService = beanScope.get(ReportService.class);
            var command = new CreateReportCommand(jobRepository, reportService);
            // The raw option strings become paths here, and the format text is converted by
            // CreateReportCommand.parseFormat before the command runs.
            command.run(new CreateReportCommand.Params(
                    Paths.get(commandLine.getJobDepositbox()),
                    commandLine.getJobId(),
                    Paths.get(commandLine.getOutput()),
                    commandLine.getLanguage(),
                    CreateReportCommand.parseFormat(commandLine.getFormat())));
            // Shutdown runs only after the report command has returned normally.
            beanScope.get(ShutDownManager.class).shutdownApplication();
        }
    }

    /**
     * Every error path in configureAndStart ends here with status 1.
     */
    void systemExit(int status) {
        System.exit(status);
    }

    LogConfigurer createLogConfigurer() {
        var logConfigurer = new LogConfigurer();
        logConfigurer.prepareLoggingSystem();
        // Exceptions that escape any thread, including the Swing event thread, are logged through
        // this default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                LOGGER.error("Exception in Thread '" + thread.getName() + "': ", throwable));
        return logConfigurer;
    }

    /**
     * Sentry stays off when the DSN is null or empty, or when it is exactly the text
     * ${sentry.dsn}. In that case the Sentry log appender is detached. Any exception is logged and
     * rethrown, which makes configureAndStart exit with status 1.
     */
    void initializeSentry(LogConfigurer logConfigurer) throws Exception {
        try {
            ApplicationProperties applicationProperties = loadApplicationProperties();

            final String sentryDsn = getSentryDsn(applicationProperties);
            final boolean isSentryEnabled = org.apache.commons.lang3.StringUtils.isNotEmpty(sentryDsn);
            final boolean isDeveloper = "${sentry.dsn}".equals(sentryDsn);

            if (isSentryEnabled && !isDeveloper) {
                LOGGER.info("Initialize sentry");
                // The second argument true selects Sentry's global hub mode, so all threads report
                // through one shared hub.
                Sentry.init(options -> {
                    // This branch is reached only when isSentryEnabled is true, so it always
                    // enables Sentry.
                    options.setEnabled(isSentryEnabled);
                    options.setDsn(sentryDsn);
                    options.setEnableShutdownHook(false);
                    options.setEnvironment(applicationProperties.getProperty("app.environment"));
                    options.setRelease(applicationProperties.getProperty("sentry.release"));
                    // Every event passes through the device-context decorator before sending, and
                    // every breadcrumb passes through the sanitizer.
                    options.setBeforeSend(SentryDeviceContextDecorator::decorate);
                    options.setBeforeBreadcrumb(new SentryBreadcrumbSanitizer());
                }, true);
            } else {
                LOGGER.info("sentry is disabled");
                logConfigurer.detachAppender(LogConfigurer.LogAppender.Sentry);
            }
        } catch (Exception e) {
            LOGGER.error("failed to initialize sentry", e);
            throw e;
        }
    }

    ApplicationProperties loadApplicationProperties() throws IOException {
        return ApplicationPropertiesProvider.loadApplicationProperties("flow.properties");
    }

    String getSentryDsn(ApplicationProperties applicationProperties) {
        String dsn = "";
        // The mere presence of the property, with any value, disables Sentry. The method then
        // returns "", which makes isNotEmpty false. When the property is absent, the result is
        // whatever sentry.dsn holds, possibly null, which is also treated as disabled.
        final boolean disableSentry = Objects.nonNull(System.getProperty("flow.disable.sentry"));
        if (!disableSentry) {
            dsn = applicationProperties.getProperty("sentry.dsn");
        }
        return dsn;
    }

    protected BeanScope buildBeanScope() {
        return BeanScope.builder().build();
    }

    protected void invokeGui() throws StartUpManager.FatalApplicationException {
        var startUpManager = new StartUpManager();
        startUpManager.startApplication();
    }

    protected void setSystemProperties(Map<String, String> systemPropertyOptionValues) {
        systemPropertyOptionValues.forEach(System::setProperty);
    }


    /**
     * The default location is set up first so the repository knows where its data lives. Job data
     * is removed before the configuration data, because its path is read from that configuration.
     * A failure during job removal is held back so deleteAllData still runs, and only then is it
     * thrown. Every exception leaves wrapped in CommandLineCleanupFailedException.
     */
    protected void cleanUpApplicationData(ClientConfigurationRepository clientConfigurationRepository, JobRepository jobRepository, boolean removeData) throws CommandLineParameterSupport.CommandLineCleanupFailedException {
        try {
            clientConfigurationRepository.initDefaultLocation();
            Optional<Exception> optionalException = Optional.empty();
            if (removeData) {
                optionalException = handleRemoveData(clientConfigurationRepository, jobRepository);
            }
            clientConfigurationRepository.deleteAllData();
            if (optionalException.isPresent()) {
                throw new CommandLineParameterSupport.CommandLineCleanupFailedException(optionalException.get());
            }
        } catch (Exception e) {
            throw new CommandLineParameterSupport.CommandLineCleanupFailedException(e);
        }
    }

    /**
     * This method returns an exception instead of throwing it, so the caller can finish deleting
     * configuration data first. With no stored configuration or no job data path, nothing is
     * deleted and the result is empty.
     */
    private Optional<Exception> handleRemoveData(ClientConfigurationRepository clientConfigurationRepository, JobRepository jobRepository) {
        try {
            Optional<ClientConfiguration> optionalClientConfiguration = clientConfigurationRepository.readConfig();
            if (optionalClientConfiguration.isPresent()) {
                String jobDataPath = optionalClientConfiguration.get().getJobDataPath();
                if (jobDataPath != null) {
                    // The job repository must point at the configured job data path before
                    // deleteAllData can remove anything there.
                    jobRepository.init("", Paths.get(jobDataPath));
                    jobRepository.deleteAllData();
                }
            }
        } catch (Exception e) {
            return Optional.of(e);
        }
        return Optional.empty();
    }
}
