/*
 * Reads logger-name-to-level pairs from .flow/flow-logging.properties under the user's home, or
 * from the bundled resource of the same name, and applies them. prepareLoggingSystem first routes
 * java.util.logging through SLF4J, then sets each listed Logback logger's level, and finally gives
 * the JxBrowser JUL logger its own level and an SLF4J handler. Invalid level names surface as the
 * unchecked InvalidLoggingConfigException.
 */
package de.fenbetia.desktopclient.core.util;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/*
 * Loads the logging configuration and applies it to the Logback and JxBrowser loggers via SLF4J
 */
public class LogConfigurer
{
    public static final String FLOW_LOGGING_PROPERTIES = "flow-logging.properties";
    private static final Logger LOGGER = LoggerFactory.getLogger(LogConfigurer.class);
    private static final String JX_BROWSER_LOGGER_NAME = "com.teamdev.jxbrowser";

    public enum LogAppender
    {
        Sentry, STDOUT, FLATFILE
    }

    public String userDir()
    {
        return Paths.get(System.getProperty("user.home"), ".flow").toString();
    }

    public Properties prepareLoggingSystem()
    {
        try
        {
            return prepareLoggingSystem(load());
        }
        catch (IOException e)
        {
            // A failure to read even the bundled defaults is wrapped in the unchecked exception,
            // so callers need no IOException handling.
            throw new InvalidLoggingConfigException(e.getMessage(), e);
        }
    }

    public Properties load() throws IOException
    {
        LOGGER.debug("Loading log configuration.");

        Properties loggingProperties = new Properties();

        // Any IOException on the user file, including its absence, is logged only at trace level,
        // and the classpath copy is read instead. An IOException from that copy propagates.
        try (InputStream in = Files.newInputStream(Paths.get(userDir(), FLOW_LOGGING_PROPERTIES)))
        {
            loggingProperties.load(in);
            LOGGER.debug("Custom properties loaded.");
        }
        catch (IOException e)
        {
            LOGGER.trace(e.getMessage(), e);
            try (InputStream defaults = getClass().getResourceAsStream("/" + FLOW_LOGGING_PROPERTIES))
            {
                loggingProperties.load(defaults);
            }
            LOGGER.debug("Default properties loaded.");
        }

        return loggingProperties;
    }

    public Properties prepareLoggingSystem(Properties loggingProperties) throws InvalidLoggingConfigException
    {
        // The JUL root handlers are removed before the bridge is installed, so records are not
        // printed by both the console handler and SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        // Every entry is treated as a Logback logger name and level, including the
        // com.teamdev.jxbrowser entry. The first invalid level throws and skips the remaining
        // entries and the JxBrowser setup.
        loggingProperties
            .entrySet()
            .stream()
            .forEach(
                e -> this.reconfigure((String) e.getKey(), (String) e.getValue())
            );

        setupJxBrowserLogging(getJxBrowserLogLevel(loggingProperties));

        return loggingProperties;
    }

    public void reconfigure(String logger, String levelName) throws InvalidLoggingConfigException
    {
        LOGGER.debug("Reconfiguring logger {} to {}", logger, levelName);
        // Level.toLevel returns the given null default for an unrecognized name, and the Optional
        // turns that null into the exception. The cast requires Logback to be the SLF4J backend.
        var level = Optional.ofNullable(Level.toLevel(levelName, null))
            .orElseThrow(() -> new InvalidLoggingConfigException("Invalid log level! Allowed values = OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL"));
        var rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logger);
        rootLogger.setLevel(level);

        LOGGER.info("Reconfigured {} log level to {}", logger, levelName);
    }

    private void setupJxBrowserLogging(com.teamdev.jxbrowser.logging.Level jxBrowserLogLevel)
    {
        LOGGER.debug("Setting up JXBrowser logging.");
        // A missing or unmapped level in the properties falls back to ERROR.
        com.teamdev.jxbrowser.logging.Logger.level(
            Objects.requireNonNullElse(jxBrowserLogLevel, com.teamdev.jxbrowser.logging.Level.ERROR));

        var jxBrowserLogger = LogManager.getLogManager().getLogger(JX_BROWSER_LOGGER_NAME);
        if (jxBrowserLogger != null)
        {
            // Existing JUL handlers are removed, so JxBrowser records reach only the SLF4J bridge.
            // If the JUL logger does not exist yet, only a warning is logged.
            for (Handler handler : jxBrowserLogger.getHandlers())
            {
                jxBrowserLogger.removeHandler(handler);
            }

            jxBrowserLogger.addHandler(new SLF4JBridgeHandler());
            LOGGER.info("JXBrowser logger initialized.");
        }
        else
        {
            LOGGER.warn("JXBrowser logger not found.");
        }
    }

    private com.teamdev.jxbrowser.logging.Level getJxBrowserLogLevel(Properties loggingProperties)
    {
        Map<String, com.teamdev.jxbrowser.logging.Level> jxBrowserLogLevelMap = new HashMap<>();
        jxBrowserLogLevelMap.put("OFF", com.teamdev.jxbrowser.logging.Level.OFF);
        jxBrowserLogLevelMap.put("ERROR", com.teamdev.jxbrowser.logging.Level.ERROR);
        jxBrowserLogLevelMap.put("WARN", com.teamdev.jxbrowser.logging.Level.WARNING);
        jxBrowserLogLevelMap.put("INFO", com.teamdev.jxbrowser.logging.Level.INFO);
        jxBrowserLogLevelMap.put("DEBUG", com.teamdev.jxbrowser.logging.Level.DEBUG);
        jxBrowserLogLevelMap.put("TRACE", com.teamdev.jxbrowser.logging.Level.TRACE);
        jxBrowserLogLevelMap.put("ALL", com.teamdev.jxbrowser.logging.Level.ALL);

        // The lookup uses the exact upper-case names, with WARN mapped to WARNING, so 'warn'
        // yields null and therefore ERROR.
        return jxBrowserLogLevelMap.get((String) loggingProperties.get(JX_BROWSER_LOGGER_NAME));
    }

    public void detachAppender(LogAppender appenderName)
    {
        var root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // The appender is detached by the enum constant's name, for example STDOUT.
        root.detachAppender(appenderName.toString());
    }

    public static class InvalidLoggingConfigException extends RuntimeException
    {
        public InvalidLoggingConfigException(String message)
        {
            super(message);
        }


        public InvalidLoggingConfigException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
