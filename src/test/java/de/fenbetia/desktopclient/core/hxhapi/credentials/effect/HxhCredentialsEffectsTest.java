/*
 * Checks two ways the store loses HXH credentials, in a started and configured program with no
 * service behind it. A token selected on the page that cannot be decrypted ends in a select
 * failure whose error the HXH state keeps, with status FAILED, no credentials and no token saved
 * in the client configuration. Credentials loaded directly, as a decrypted token would hand them
 * over, are then removed by the page's delete, which leaves the status UNCONFIGURED.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.configuration.ClientConfigurationState;
import de.fenbetia.desktopclient.core.hxhapi.HxhConnectionStatus;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete.HxhTokenDeleteAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete.HxhTokenDeleteSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectFailureAction;

import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HxhCredentialsEffectsTest {

    @TempDir
    Path home;

    @Test
    void aTokenThatCannotBeDecryptedIsRejectedAndADeletedOneUnloadsTheCredentials() throws Exception {
        try (var app = TestApplication.startConfigured(home)) {
            // The text is valid Base64, but it is not a token the program can decrypt, so
            // selecting it must fail.
            var token = new HxhTokenSelectAction(Base64.getEncoder().encodeToString(new byte[600]));
            var failure = app.await(HxhTokenSelectFailureAction.class, () -> app.dispatchFromPage(token));
            var state = app.store.getValue(HxhState.class);
            assertEquals(HxhConnectionStatus.FAILED, state.getConnectionStatus());
            assertEquals(failure.error, state.getConnectionError());
            assertNotNull(failure.error);
            assertNull(state.getCredentials());
            assertFalse(app.store.getValue(ClientConfigurationState.class).getConfig().hasHxhToken());

            // Loading skips decryption, so the delete that follows has credentials in the state to
            // clear.
            app.store.dispatch(new HxhCredentialsLoadSuccessAction(new HxhCredentials("https://localhost:1", "a", "f")));
            app.await(HxhTokenDeleteSuccessAction.class, () -> app.dispatchFromPage(new HxhTokenDeleteAction()));
            state = app.store.getValue(HxhState.class);
            assertNull(state.getCredentials());
            assertEquals(HxhConnectionStatus.UNCONFIGURED, state.getConnectionStatus());
        }
    }
}
