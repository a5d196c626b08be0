/*
 * Runs the HL7 file-drop jobs end to end against a started TestApplication. start stores the
 * settings through the PUT route and waits until the inbound transport reports itself configured.
 * Order messages are dropped into the inbox in ISO 8859-1. The outbox is read one file at a time
 * by onlyFileIn, which also deletes what it reads, so each test sees its messages in sequence. The
 * last test skips the inbox and hands decoded messages straight to Hl7OrderReceiveEffects to read
 * each rejection reason.
 */
package de.fenbetia.desktopclient.core.integration.hl7;

import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.PDF;
import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.awaitOnlyIssue;
import static de.fenbetia.desktopclient.core.integration.IntegrationJobs.reportAndValidate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.api.ApiRouter;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateSuccessAction;
import de.fenbetia.desktopclient.core.integration.Integration;
import de.fenbetia.desktopclient.core.integration.IntegrationJobs;
import de.fenbetia.desktopclient.core.integration.effect.export.IntegrationManualExportRequestedAction;
import de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive.Hl7InboundTransportConfiguredAction;
import de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive.Hl7OrderReceiveEffects;
import de.fenbetia.desktopclient.core.integration.hl7.order.effect.receive.Hl7OrderRejectedAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7PerformExportFailureAction;
import de.fenbetia.desktopclient.core.integration.hl7.report.effect.export.Hl7PerformExportSuccessAction;
import de.fenbetia.desktopclient.core.integration.hl7.transport.Hl7CharsetResolver;
import de.fenbetia.desktopclient.core.integration.hl7.transport.InboundOutcome;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.job.actions.JobCreateSuccessAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HL7 file-drop jobs as the program runs them: settings stored through the route, an order
 * dropped into the inbox, the result message written into the outbox by the poll or by hand, and
 * the guards that reject orders.
 */
class Hl7IntegrationTest {

    @TempDir
    Path home;
    TestApplication app;
    Path in;
    Path out;
    /**
     * Rejected inbox files are moved here.
     */
    Path quarantine;

    /** An ECG order in version 2.3 from HIS/HOSP, declared and written in ISO 8859-1. */
    static String order(String type, String version, String orderControl, String orderNumber, String service) {
        // Segments are separated and ended by CR. MSH-18 "8859/1" declares the charset drop
        // encodes with. PV1 carries "C123", read as the case number. ORC and OBR both carry
        // orderNumber, and service fills OBR-4.
        return String.join("\r", "MSH|^~\\&|HIS|HOSP|FLOW|CARDIO|20260101120000||" + type + "|MSG1|P|" + version + "|||||DE|8859/1",
                "PID|1|P77|P77||Müller^Hans||19650315|M", "PV1|1|O|||||||||||||||||C123",
                "ORC|" + orderControl + "|" + orderNumber, "OBR|1|" + orderNumber + "||" + service) + "\r";
    }

    /** The order of ECG^Ruhe-EKG, scheduled in OBR-36 for 10 o'clock, given to the hour. */
    static final String ORDER = order("ORM^O01", "2.3", "NW", "ORD-1", "ECG^Ruhe-EKG" + "|".repeat(32) + "2026061010");

    /**
     * Encodes in ISO 8859-1, matching the MSH-18 of every order built here.
     */
    static void drop(Path file, String message) {
        IntegrationJobs.drop(file, message.getBytes(StandardCharsets.ISO_8859_1));
    }

    @AfterEach
    void close() {
        if (app != null) {
            app.close();
        }
    }

    /** Starts the program and configures HL7 through its route; {@code extra} adds members to hl7Settings. */
    private void start(String extra) throws Exception {
        app = TestApplication.startConfigured(home);
        in = Files.createDirectories(home.resolve("in"));
        out = Files.createDirectories(home.resolve("out"));
        quarantine = Files.createDirectories(home.resolve("quarantine"));
        // Waiting for the configured action ensures the inbox is watched before any drop.
        app.await(Hl7InboundTransportConfiguredAction.class, () -> put(extra));
    }

    private void put(String extra) {
        // ecgServiceCodes "ECG" makes "ECG^Ruhe-EKG" an ECG job and "XRAY" a rejection. extra is
        // appended after the last member, so it must begin with a comma.
        var body = """
                {"hl7Active":true,"hl7Settings":{"sendingFacility":"CARDIO","receivingApplication":"LIS",
                "receivingFacility":"LAB","ecgServiceCodes":"ECG","fallbackCharset":"ISO-8859-1",
                "fileDrop":{"importDirectory":"%s","exportDirectory":"%s","quarantineDirectory":"%s",
                "importDirectoryPollingInterval":100},
                "pollJobListForExportInitialDelay":"PT0.1S","pollJobListForExportInterval":"PT0.2S"%s}}"""
                .formatted(in, out, quarantine, extra);
        // Unlike the GDT test, the route's 200 status is checked here, because no configured
        // action would follow a refused update.
        assertEquals(200, app.get(ApiRouter.class).route("PUT", "/api/configuration/hl7-settings", body.getBytes())
                .status().value());
    }

    private Job receiveOrder() throws Exception {
        // The job exists once JobCreateSuccessAction fires. Waiting until the inbox file is gone
        // keeps the next step from racing with its removal.
        var job = app.await(JobCreateSuccessAction.class, () -> drop(in.resolve("order.hl7"), ORDER)).getEntity();
        TestApplication.until(() -> !Files.exists(in.resolve("order.hl7")));
        return job;
    }

    private Job stored(Job job) {
        return IntegrationJobs.stored(app, job);
    }

    private String onlyFileIn(Path directory) throws IOException {
        try (var files = Files.list(directory)) {
            var file = files.toList();
            // Exactly one file is expected; on failure the message lists what was there.
            assertEquals(1, file.size(), file.toString());
            // Read as UTF-8, as the outbound MSH-18 declares.
            var text = Files.readString(file.getFirst(), StandardCharsets.UTF_8);
            // Deleted so that the next call finds only the next message.
            Files.delete(file.getFirst());
            return text;
        }
    }

    @Test
    void orderInTheInboxBecomesAJobAndARejectedOneGoesToQuarantine() throws Exception {
        start("");
        var job = receiveOrder();
        assertEquals("P77", job.getPatientData().getPatientIdentifier());
        assertEquals("Müller", job.getPatientData().getMasterData().getLastname());
        assertEquals(JobType.ECG, job.getType());
        // OBR-36 gives only the hour, so the minutes are zero, read in the system time zone.
        assertEquals(LocalDateTime.of(2026, 6, 10, 10, 0).atZone(ZoneId.systemDefault()).toInstant(), job.getScheduledFor());
        var integration = (Hl7Integration) job.getIntegration();
        assertEquals("ORD-1", integration.getOrderNumber());
        assertEquals("C123", integration.getCaseNumber());
        // A received order waits for its examination until a report is given.
        assertEquals(Integration.STAGE.WAITING_FOR_EXAMINATION, stored(job).getIntegration().getStage());
        assertTrue(app.get(JobRepository.class).read(job.getId()).isPresent());

        // ADT^A01 is not an accepted message type; the rejection names the file and quotes the
        // type.
        var rejected = app.await(Hl7OrderRejectedAction.class,
                () -> drop(in.resolve("adt.hl7"), order("ADT^A01", "2.3", "NW", "ORD-2", "ECG")));
        assertEquals("adt.hl7", rejected.getSource());
        assertTrue(rejected.getDetail().contains("'ADT^A01'"), rejected.getDetail());
        // The move to quarantine happens after the action, so it is polled.
        TestApplication.until(() -> Files.exists(quarantine.resolve("adt.hl7")) && !Files.exists(in.resolve("adt.hl7")));
    }

    @Test
    void readyJobIsSentAsOruAndManualReExportSendsMdm() throws Exception {
        start("");
        var job = receiveOrder();
        // With no exportMessageType set, the result is sent as ORU^R01.
        reportAndValidate(app, job, Hl7PerformExportSuccessAction.class);
        var oru = onlyFileIn(out);
        // sent back to the ordering system, in the order's version, as UTF-8 as MSH-18 declares
        assertTrue(oru.startsWith("MSH|^~\\&|FLOW|CARDIO|HIS|HOSP|"), oru);
        // The version 2.3 is mirrored from the order, while the charset switches to UTF-8.
        assertTrue(oru.contains("||ORU^R01") && oru.contains("|P|2.3||||||UNICODE UTF-8\r"), oru);
        assertTrue(oru.contains("|Müller^Hans|") && oru.contains("\rORC|RE|ORD-1\r"), oru);
        // The report travels inline as an ED field holding the PDF bytes in Base64.
        assertTrue(oru.contains("|ED|ECG^Ruhe-EKG||FLOW^AP^PDF^Base64^" + Base64.getEncoder().encodeToString(PDF) + "|"), oru);
        TestApplication.until(() -> stored(job).getIntegration().getStage() == Integration.STAGE.FINISHED);

        // Switches the export type for the manual re-export that follows.
        app.await(ClientConfigurationUpdateSuccessAction.class, () -> put(",\"exportMessageType\":\"MDM_T02\""));
        // The job is FINISHED and the outbox is empty, so the request exports at once.
        app.await(Hl7PerformExportSuccessAction.class,
                () -> app.dispatchFromPage(new IntegrationManualExportRequestedAction(stored(job))));
        var mdm = onlyFileIn(out);
        // The MDM message carries the EVN T02 event and a TXA segment named after the service
        // text.
        assertTrue(mdm.contains("||MDM^T02") && mdm.contains("\rEVN|T02|") && mdm.contains("\rTXA|1|Ruhe-EKG|AP|"), mdm);
        // The case and order numbers from the order appear in the MDM message.
        assertTrue(mdm.contains("|C123") && mdm.contains("|ORD-1|"), mdm);
    }

    @Test
    void anOverdueExportIsReportedOnTheJob() throws Exception {
        // PT0S turns a failed export into a job issue at once.
        start(",\"failedExportAlertDelay\":\"PT0S\"");
        var job = receiveOrder();
        Files.delete(out);
        // Replaces the outbox with a plain file of that name, so writing into it fails.
        Files.writeString(out, "not a folder");
        reportAndValidate(app, job, Hl7PerformExportFailureAction.class);
        awaitOnlyIssue(app, job, Hl7JobValidator.HL7_TRANSMISSION_ISSUE);
    }

    @Test
    void ordersTheProgramCannotServeAreRejectedWithTheReason() throws Exception {
        start(",\"exportMessageType\":\"MDM_T02\"");
        // Configured for MDM_T02, unlike the default ORU used in the inbox tests.
        var receiver = app.get(Hl7OrderReceiveEffects.class);
        // ISO 8859-1 is only the fallback; these orders declare 8859/1 themselves.
        var decoder = new Hl7CharsetResolver(StandardCharsets.ISO_8859_1);
        // Each pair is a message and a fragment its rejection detail must contain. All but the
        // first use 2.5.1, so the named flaw is the only cause of rejection.
        for (var rejected : List.of(
                List.of(order("ORM^O01", "2.6", "NW", "ORD-1", "ECG"), "HL7 version '2.6'"),
                List.of(order("ORM^O01", "2.5.1", "CA", "ORD-1", "ECG"), "operation 'CA'"),
                List.of(order("ORM^O01", "2.5.1", "NW", "", "ECG"), "placer order number"),
                List.of(order("ORM^O01", "2.5.1", "NW", "ORD-1", "XRAY"), "service code 'XRAY'"),
                List.of(order("ORM^O01", "2.5.1", "NW", "ORD-1", "ECG").replace("|C123", ""), "case number"),
                List.of(order("ORM^O01", "2.5.1", "NW", "ORD-1", "ECG") + "ORC|NW|ORD-2\rOBR|1|ORD-2||ECG\r", "2 orders"))) {
            // handle returns the outcome directly, with no file and no quarantine involved.
            InboundOutcome outcome = receiver.handle(decoder.decode(rejected.get(0).getBytes(StandardCharsets.ISO_8859_1), "o.hl7"));
            assertEquals(InboundOutcome.Status.REJECTED, outcome.status());
            assertTrue(outcome.detail().contains(rejected.get(1)), outcome.detail());
        }
        // a type without trigger event (structure given instead) matches an accepted type of that code
        assertTrue(receiver.handle(decoder.decode(order("ORM^^ORM_O01", "2.5.1", "NW", "ORD-3", "ECG").getBytes(StandardCharsets.ISO_8859_1), "o.hl7")).isAccepted());
    }
}
