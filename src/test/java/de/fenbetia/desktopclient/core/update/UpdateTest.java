/*
 * Drives the program's update flow against an HTTP server on the loopback interface, which serves
 * an update descriptor and a checksum file from an in-memory map. The check announces version
 * 9.0.0 and then ends in a download failure. An install fails before the previous-version marker
 * is written while the checksum file does not match the descriptor's signature. Once the map holds
 * the signed checksums, the install writes the marker and then fails. install4j.appDir and
 * update.url point at the temporary installation and the server, and both are restored in finally.
 */
package de.fenbetia.desktopclient.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateAvailableAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckAction;
import de.fenbetia.desktopclient.core.update.effect.check.ApplicationUpdateCheckSuccessAction;
import de.fenbetia.desktopclient.core.update.effect.download.ApplicationUpdateDownloadFailureAction;
import de.fenbetia.desktopclient.core.update.effect.install.ApplicationUpdateInstallAction;
import de.fenbetia.desktopclient.core.update.effect.install.ApplicationUpdateInstallFailureAction;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update check, download and install through the install4j stand-in, against a local update site.
 * The application counts as installed when install4j.appDir holds .install4j/i4jparams.conf; the
 * test resource keys/codesigning.pem is the public half of keys/codesigning-test-private.pem.
 */
class UpdateTest {

    /**
     * Home folder of the program; the previous-version marker is written under .flow inside it.
     */
    @TempDir
    Path home;

    /**
     * Passed to the program through the install4j.appDir system property.
     */
    @TempDir
    Path installation;

    private static String sign(byte[] data) throws Exception {
        // Reads a PKCS#8 private key in PEM form from the test resources; removing the BEGIN and
        // END lines and MIME-decoding the rest, which tolerates line breaks, gives the DER bytes.
        String pem = new String(UpdateTest.class.getResourceAsStream("/keys/codesigning-test-private.pem").readAllBytes(), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        // Signs the data with SHA-256 and RSA and returns the signature in Base64, which is how it
        // goes into the descriptor's signature attribute.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    void anAvailableUpdateIsAnnouncedAndInstalledOnlyWhenTheChecksumSignatureVerifies() throws Exception {
        // The exact bytes that get signed; the checksum file only verifies once the server returns
        // these same bytes.
        byte[] sums = "9f86d081884c7d65  flow_unix_9_0_0.sh\n".getBytes(StandardCharsets.UTF_8);
        // A ConcurrentHashMap, because the server's thread reads from it while the test thread
        // later replaces the checksum entry; at first that entry holds bytes other than the signed
        // ones.
        Map<String, byte[]> site = new ConcurrentHashMap<>(Map.of(
                "/updates/updates.xml", """
                        <?xml version="1.0" encoding="UTF-8"?>
                        <updateDescriptor baseUrl="">
                          <entry newVersion="9.0.0" fileName="flow_unix_9_0_0.sh" archive="false" signature="%s"><comment>Fixes</comment></entry>
                        </updateDescriptor>""".formatted(sign(sums)).getBytes(StandardCharsets.UTF_8),
                "/updates/sha256sums", "tampered".getBytes(StandardCharsets.UTF_8)));
        // Port 0 lets the system choose a free port, which is read back from getAddress for
        // update.url; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = site.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with a length of -1, meaning no body; known paths get 200 with
            // the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Files.createFile(Files.createDirectories(installation.resolve(".install4j")).resolve("i4jparams.conf"));
        var properties = ApplicationPropertiesProvider.loadApplicationProperties("flow.properties");
        // The update.url read before the change is put back in finally.
        String updateUrl = properties.getProperty("update.url");
        properties.setProperty("update.url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/updates");
        // Set before the program is created and cleared in finally, so later tests in the same JVM
        // do not see it.
        System.setProperty("install4j.appDir", installation.toString());
        try (var app = TestApplication.create(home)) {
            // Both futures subscribe before the check is dispatched, so neither action can be
            // missed; they are read only after the download failure has been awaited.
            var available = app.store.ofType(ApplicationUpdateAvailableAction.class).firstElement().toFuture();
            var checked = app.store.ofType(ApplicationUpdateCheckSuccessAction.class).firstElement().toFuture();
            // The available update goes on to the download, which needs install4j's installer
            // application; the stand-in cannot launch it outside a real installation.
            app.await(ApplicationUpdateDownloadFailureAction.class, () -> app.dispatchFromPage(new ApplicationUpdateCheckAction()));
            // Each future gets at most one second, even though it is read after the awaited
            // download failure.
            assertEquals("9.0.0", available.get(1, TimeUnit.SECONDS).newVersion);
            assertTrue(checked.get(1, TimeUnit.SECONDS).updateAvailable);

            // Only the folder is created; the marker file itself must not exist until an install
            // gets past the signature check.
            Path marker = Files.createDirectories(home.resolve(".flow")).resolve(UpdateService.PREVIOUS_VERSION_FILENAME);
            app.await(ApplicationUpdateInstallFailureAction.class, () -> app.dispatchFromPage(new ApplicationUpdateInstallAction()));
            assertFalse(Files.exists(marker), "refused before install4j was asked");

            // With the signed checksums the update is handed to install4j (after the marker for the
            // next start is written); the stand-in has no downloaded update to execute.
            site.put("/updates/sha256sums", sums);
            app.await(ApplicationUpdateInstallFailureAction.class, () -> app.dispatchFromPage(new ApplicationUpdateInstallAction()));
            // The marker holds the running program's version, read back after the second install
            // failure.
            assertEquals("1.0.0-SNAPSHOT_0", Files.readString(marker));
        } finally {
            // Runs even when an assertion fails, so the system property, the changed update.url
            // and the server do not carry over into other tests.
            System.clearProperty("install4j.appDir");
            properties.setProperty("update.url", updateUrl);
            server.stop(0);
        }
    }
}
