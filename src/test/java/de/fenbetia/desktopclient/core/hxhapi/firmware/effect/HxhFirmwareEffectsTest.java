/*
 * Follows the firmware poll from a service with no firmware to one that publishes firmware. With
 * short timings the poll runs every second, and a not-found answer counts as up to date with no
 * current version. After firmware bytes are posted to the stub, the test awaits a download
 * success. The metadata must then be equal in the HXH state and in the persisted copy, and the
 * local file must hold the posted bytes. A later poll must then report that version as current.
 */
package de.fenbetia.desktopclient.core.hxhapi.firmware.effect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.hxhapi.HxhState;
import de.fenbetia.desktopclient.core.hxhapi.HxhStub;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.FirmwareMetadata;
import de.fenbetia.desktopclient.core.hxhapi.firmware.HxhFirmwareStorageService;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.check.HxhFirmwareUpToDateAction;
import de.fenbetia.desktopclient.core.hxhapi.firmware.effect.download.HxhFirmwareDownloadSuccessAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HxhFirmwareEffectsTest {

    @TempDir
    Path home;

    @Test
    void notFoundMeansUpToDateAndANewFirmwareIsStoredWithItsMetadata() throws Exception {
        // Must run before the start, since the poll intervals are written to the home folder for
        // the program to read.
        HxhStub.shortTimings(home);
        try (var stub = new HxhStub(); var app = TestApplication.start(home)) {
            var none = app.await(HxhFirmwareUpToDateAction.class,
                    () -> app.store.dispatch(new HxhCredentialsLoadSuccessAction(stub.credentials())));
            assertNull(none.currentVersion);

            byte[] firmware = "HXR firmware 2.1".getBytes();
            // toFuture subscribes at once, so an up-to-date action for 2.1 that arrives during the
            // download is still caught when awaited at the end.
            var upToDate = app.store.ofType(HxhFirmwareUpToDateAction.class)
                    .filter(a -> "2.1".equals(a.currentVersion)).firstElement().toFuture();
            app.await(HxhFirmwareDownloadSuccessAction.class,
                    () -> stub.control("POST", "/stub/firmware?id=hxr-2.1.bin&version=2.1&lastCriticalUpdate=2.0", firmware));
            var expected = new FirmwareMetadata("hxr-2.1.bin", "2.1", "2.0", "hxr-2.1.bin");
            assertEquals(expected, app.store.getValue(HxhState.class).getFirmwareMetadata());
            var storage = app.get(HxhFirmwareStorageService.class);
            assertEquals(expected, storage.loadPersistedFirmware().orElseThrow());
            assertArrayEquals(firmware, Files.readAllBytes(storage.resolveLocalFirmwarePath(expected)));

            upToDate.get(TestApplication.TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        }
    }
}
