/*
 * Drives the connection test against the HXH stub server: loading credentials tests them, and the
 * outcome sets the HXH connection status and error. Good credentials give CONNECTED, and a wrong
 * access token gives FAILED from an HTTP 401. A fault switched on in the stub makes the page's
 * test fail with an HTTP 503, and a port nothing listens on gives the no-connection error. Each
 * case waits for the matching success or failure action before reading the state.
 */
package de.fenbetia.desktopclient.core.hxhapi.effect.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhConnectionStatus;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.HxhStub;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.util.I18n;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HxhConnectionEffectsTest {

    @TempDir
    Path home;

    @Test
    void loadedCredentialsAreTestedAgainstTheService() throws Exception {
        // Resources close in reverse order, so the program stops before the stub server does.
        try (var stub = new HxhStub(); var app = TestApplication.start(home)) {
            var good = stub.credentials();
            app.await(HxhConnectionTestSuccessAction.class,
                    () -> app.store.dispatch(new HxhCredentialsLoadSuccessAction(good)));
            assertEquals(HxhConnectionStatus.CONNECTED, app.store.getValue(HxhState.class).getConnectionStatus());

            var failure = app.await(HxhConnectionTestFailureAction.class, () -> app.store.dispatch(
                    new HxhCredentialsLoadSuccessAction(new HxhCredentials(good.apiBaseUrl(), "wrong", good.functionKey()))));
            var state = app.store.getValue(HxhState.class);
            assertEquals(HxhConnectionStatus.FAILED, state.getConnectionStatus());
            assertEquals(I18n.$("Invalid credentials"), state.getConnectionError());
            assertTrue(failure.technicalDetails.startsWith("HTTP 401"), failure.technicalDetails);

            // The page's connection test while the service fails.
            app.await(HxhConnectionTestSuccessAction.class,
                    () -> app.store.dispatch(new HxhCredentialsLoadSuccessAction(good)));
            stub.control("POST", "/stub/fault?status=503");
            failure = app.await(HxhConnectionTestFailureAction.class,
                    () -> app.dispatchFromPage(new HxhConnectionTestAction()));
            assertEquals(I18n.$("HeartX Service error"), failure.error);
            assertTrue(failure.technicalDetails.startsWith("HTTP 503"), failure.technicalDetails);

            int closedPort;
            // Port 0 binds a free port, and closing the socket leaves a port on which nothing
            // listens, so the connection is refused. The 503 fault is still set, but it never
            // applies because the request does not reach the stub.
            try (var socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            failure = app.await(HxhConnectionTestFailureAction.class, () -> app.store.dispatch(new HxhCredentialsLoadSuccessAction(
                    new HxhCredentials("https://localhost:" + closedPort, good.accessToken(), good.functionKey()))));
            assertEquals(I18n.$("No internet connection"), failure.error);
        }
    }
}
