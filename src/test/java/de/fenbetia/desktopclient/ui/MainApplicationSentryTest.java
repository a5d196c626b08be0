/*
 * Checks the Sentry setup done by MainApplication.initializeSentry. With a DSN that points at a
 * loopback HTTP receiver, a start-up ping and an error event for a browser crash both arrive there
 * as envelopes. With no DSN, or with flow.disable.sentry set, Sentry stays disabled and the root
 * logger loses its "Sentry" appender. The tests change state that outlives them: the loaded
 * properties' sentry.dsn, a system property, the root logger's appenders and the global Sentry
 * instance. restore puts each of these back after every test.
 */
package de.fenbetia.desktopclient.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.sun.net.httpserver.HttpServer;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.LogConfigurer;
import de.fenbetia.desktopclient.ui.application.effect.connect.ApplicationConnectedAction;
import de.fenbetia.desktopclient.ui.browser.BrowserCrashedAction;

import io.sentry.Sentry;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Sentry as MainApplication.initializeSentry sets it up before the bean scope, against a receiver on loopback. */
class MainApplicationSentryTest {

    @TempDir
    Path home;

    private final ApplicationProperties properties = ApplicationPropertiesProvider.loadApplicationProperties("flow.properties");
    /**
     * Keeps the DSN value as loaded, so restore can write it back after a test replaces it on this
     * properties instance.
     */
    private final String shippedDsn = properties.getProperty("sentry.dsn");
    private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    /**
     * Captured at construction, before any test runs initializeSentry, so the appender object is
     * still at hand after a run detaches it from the logger.
     */
    private final Appender<ILoggingEvent> sentryAppender = root.getAppender("Sentry");

    MainApplicationSentryTest() throws Exception {
    }

    @AfterEach
    void restore() {
        // Closing Sentry makes the next test start with it disabled.
        Sentry.close();
        properties.setProperty("sentry.dsn", shippedDsn);
        System.clearProperty("flow.disable.sentry");
        // The appender is re-added only when one was captured and it is missing now, so the logger
        // never ends up with it twice.
        if (sentryAppender != null && root.getAppender("Sentry") == null) {
            root.addAppender(sentryAppender);
        }
    }

    @Test
    void withADsnTheStartUpPingAndAnErrorEventArrive() throws Exception {
        List<String> envelopes = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the default; the
        // chosen port is read back when the DSN is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/api/1/envelope/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // The SDK may gzip the envelope body, so it is unpacked first; otherwise the text
            // searches below would never match.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            envelopes.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            // Under Sentry's DSN format, project id 1 at this host and port makes the SDK post to
            // /api/1/envelope/, which is the context registered above.
            properties.setProperty("sentry.dsn", "http://public@" + receiver.getAddress().getHostString() + ":" + receiver.getAddress().getPort() + "/1");
            TestApplication.startConfigured(home).close();
            new MainApplication().initializeSentry(new LogConfigurer());
            try (var app = TestApplication.start(home)) {
                // As ApplicationController dispatches it once the page handshake succeeded.
                app.store.dispatch(new ApplicationConnectedAction());
                // Waits until some received envelope holds the ping that followed the connected
                // action.
                TestApplication.until(() -> envelopes.stream().anyMatch(e -> e.contains("Startup Ping")));
                app.store.dispatch(new BrowserCrashedAction("report", "RenderProcessTerminated: PROCESS_CRASHED", false));
                // The crash event is matched on its message and on the JSON level field, which
                // must be "error".
                TestApplication.until(() -> envelopes.stream().anyMatch(e -> e.contains("Secondary browser crashed") && e.contains("\"level\":\"error\"")));
            }
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void withoutADsnOrWhenDisabledSentryStaysOff() throws Exception {
        // This run uses the DSN as loaded from flow.properties, and the test expects that DSN to
        // leave Sentry off and the appender removed.
        new MainApplication().initializeSentry(new LogConfigurer());
        assertFalse(Sentry.isEnabled());
        assertNull(root.getAppender("Sentry"));

        // The appender goes back on so that the second case can show it being removed again.
        root.addAppender(sentryAppender);
        // The DSN is well formed here, so only the disable property below can be what keeps Sentry
        // off.
        properties.setProperty("sentry.dsn", "http://public@" + InetAddress.getLoopbackAddress().getHostAddress() + ":9/1");
        // Setting the property, here with no value, is expected to override the DSN.
        System.setProperty("flow.disable.sentry", "");
        new MainApplication().initializeSentry(new LogConfigurer());
        assertFalse(Sentry.isEnabled());
        assertNull(root.getAppender("Sentry"));
    }
}
