/*
 * Stand-in for a Getemed HeartX ECG recorder as the native communication library (CommLibWrapper)
 * sees it over USB: identity, clock, battery, state, reference token, the stored ECG and the files
 * the library writes on download. SimulatedNativeCommLibBridge turns these operations into the
 * library's JSON answers; a thrown exception becomes an error answer, DeviceGone a NULL pointer.
 * The files use the stand-in's own .gtm layout (one JSON header line, then 16-bit little-endian
 * samples at 250 Hz), a text .log and, for an EDF recorder, a standard EDF file; they hold at most
 * the first minute of signal to stay small.
 */
package de.fenbetia.dc.ecg.gtm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Getter
@Setter
public class SimulatedEcgRecorder {

    /** Device type of the recorder that converts its recordings to EDF. */
    public static final String EDF_DEVICE_TYPE = "HXR IEM-Brazil";
    static final int SAMPLE_RATE = 250;
    private static final int MAX_SECONDS_IN_FILES = 60;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Thrown while a connection is open but the recorder has been unplugged. */
    public static class DeviceGone extends RuntimeException {
    }

    private String serialNumber = "HX0000001";
    private String deviceId = "GTM-HX0000001";
    private String deviceType;
    private String hardwareVersion = "1.0";
    private String firmwareVersion = "2.0.0";
    /** Recorder clock minus the PC clock; PrepareDevice sets the clock to the PC's. */
    private Duration clockOffset = Duration.ZERO;
    private int batteryPercent = 90;
    private int maximumRecordingDays = 7;
    private boolean plugged = true;
    private boolean connected;
    /** The first status read after power-on (plug in, firmware update) reports the self test. */
    private boolean selfTest = true;
    private boolean recording;
    private LocalDateTime recordingStart;
    private boolean ecgStored;
    private int recordTimeInMinutes;
    private String referenceToken = "";
    private String config = "24h";
    private boolean pacemaker;
    private final List<String> log = new ArrayList<>();
    /** Names of library functions whose next call answers with an error. */
    private final Set<String> failures = new HashSet<>();

    public SimulatedEcgRecorder(final String deviceType) {
        this.deviceType = deviceType;
    }

    public synchronized void setPlugged(final boolean plugged) {
        selfTest |= plugged && !this.plugged;
        this.plugged = plugged;
    }

    /** Lets the next call of the named library function (e.g. "GetRecorderData") fail. */
    public synchronized void failNext(final String function) {
        failures.add(function);
    }

    synchronized void checkFailure(final String function) {
        if (failures.remove(function)) {
            throw new IllegalStateException("Simulated failure of " + function);
        }
    }

    /** Simulates a finished wear period: the recorder holds an ECG of the given length. */
    public synchronized void record(final int minutes) {
        recording = false;
        recordingStart = now().minusMinutes(minutes);
        finishRecording(minutes);
    }

    public synchronized LocalDateTime now() {
        return LocalDateTime.now().plus(clockOffset);
    }

    synchronized String discover() {
        return plugged ? deviceId : "";
    }

    synchronized boolean open() {
        connected = plugged;
        return connected;
    }

    synchronized void close() {
        connected = false;
    }

    private void requireConnection() {
        if (connected && !plugged) {
            throw new DeviceGone();
        }
        if (!connected) {
            throw new IllegalStateException("No open connection to a recorder.");
        }
    }

    synchronized void beep() {
        requireConnection();
        note("Beep");
    }

    synchronized Map<String, Object> status() {
        requireConnection();
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("SerialNumber", serialNumber);
        data.put("DeviceId", deviceId);
        data.put("DeviceType", deviceType);
        data.put("HardwareVersion", hardwareVersion);
        data.put("FirmwareVersion", firmwareVersion);
        data.put("RecorderTime", now().format(LOG_TIME));
        data.put("Config", config);
        data.put("NumberOfEcg", ecgStored || recording ? 1 : 0);
        data.put("IsRecording", recording);
        data.put("RecordTimeInMinutes", recording ? minutesSinceStart() : recordTimeInMinutes);
        data.put("BatteryValueInPercentage", batteryPercent);
        data.put("RecorderState", selfTest ? "POWER_ON_SELF_TEST" : recording ? "RECORDING" : "IDLE");
        data.put("ReferenceToken", referenceToken);
        data.put("Pacemaker", pacemaker);
        data.put("RecordingDaysAtCurrentCharge", maximumRecordingDays * batteryPercent / 100);
        data.put("RecordingDaysAtMaximumCharge", maximumRecordingDays);
        data.put("RecordingDaysFromLookupTable", true);
        selfTest = false;
        return data;
    }

    private int minutesSinceStart() {
        return (int) Duration.between(recordingStart, now()).toMinutes();
    }

    private void finishRecording(final int minutes) {
        ecgStored = true;
        recordTimeInMinutes = minutes;
        batteryPercent = Math.max(0, batteryPercent - minutes * 100 / (maximumRecordingDays * 24 * 60));
        note("Recording stopped after " + minutes + " min");
    }

    synchronized void startOrStopRecording() {
        requireConnection();
        if (recording) {
            recording = false;
            finishRecording(minutesSinceStart());
        } else if (ecgStored) {
            throw new IllegalStateException("Recorder memory holds an ECG; clear it first.");
        } else {
            recording = true;
            recordingStart = now();
            note("Recording started");
        }
    }

    /** Takes the ECGJobConfiguration JSON; refuses (false) while an ECG is stored or recording. */
    synchronized boolean prepare(final String configurationJson) {
        requireConnection();
        if (ecgStored || recording) {
            return false;
        }
        final JsonNode configuration = MAPPER.readTree(configurationJson);
        referenceToken = configuration.path("Identifier").asString("");
        final int hours = configuration.path("RecordingTimeInHours").asInt();
        config = hours > 0 ? hours + "h" : config;
        pacemaker = configuration.path("Pacemaker").asBoolean(false);
        clockOffset = Duration.ZERO;
        note("Prepared for " + referenceToken + ", " + config);
        return true;
    }

    synchronized boolean clear() {
        requireConnection();
        if (recording) {
            return false;
        }
        ecgStored = false;
        recordTimeInMinutes = 0;
        referenceToken = "";
        log.clear();
        note("Memory cleared");
        return true;
    }

    /** Writes base.gtm and base.log; stops a running recording first. Returns the .gtm path. */
    synchronized Path download(final String basePath, final String token) throws IOException {
        requireConnection();
        if (recording) {
            startOrStopRecording();
        }
        if (!ecgStored) {
            throw new IllegalStateException("The recorder holds no ECG.");
        }
        note("Downloaded for " + token);
        final Map<String, Object> header = new LinkedHashMap<>();
        header.put("SerialNumber", serialNumber);
        header.put("DeviceType", deviceType);
        header.put("ReferenceToken", token);
        header.put("Start", recordingStart.format(LOG_TIME));
        header.put("Minutes", recordTimeInMinutes);
        final ByteArrayOutputStream gtm = new ByteArrayOutputStream();
        gtm.writeBytes((MAPPER.writeValueAsString(header) + "\n").getBytes(StandardCharsets.UTF_8));
        final int samples = SAMPLE_RATE * Math.clamp(recordTimeInMinutes * 60L, 1, MAX_SECONDS_IN_FILES);
        final ByteBuffer data = ByteBuffer.allocate(2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort(ecgMicroVolt((double) i / SAMPLE_RATE));
        }
        gtm.writeBytes(data.array());
        final Path gtmFile = Path.of(basePath + ".gtm");
        Files.createDirectories(gtmFile.toAbsolutePath().getParent());
        Files.write(gtmFile, gtm.toByteArray());
        Files.write(Path.of(basePath + ".log"), log, StandardCharsets.UTF_8);
        return gtmFile;
    }

    /** A synthetic lead at 70 beats per minute: P wave, QRS spike and T wave. */
    static short ecgMicroVolt(final double seconds) {
        final double phase = seconds * 70 / 60 % 1;
        return (short) (150 * bump(phase, 0.2, 0.03) + 1000 * bump(phase, 0.4, 0.01) - 120 * bump(phase, 0.43, 0.01)
                + 300 * bump(phase, 0.65, 0.05));
    }

    private static double bump(final double x, final double centre, final double width) {
        return Math.exp(-Math.pow((x - centre) / width, 2));
    }

    /** Converts a stand-in .gtm file into base.edf (EDF, one ECG signal, 1 s records). */
    static Path convertToEdf(final Path gtmFile, final String edfBasePath, final String patientJson) throws IOException {
        final byte[] gtm = Files.readAllBytes(gtmFile);
        int newline = 0;
        while (gtm[newline] != '\n') {
            newline++;
        }
        final JsonNode header = MAPPER.readTree(new String(gtm, 0, newline, StandardCharsets.UTF_8));
        final JsonNode patient = MAPPER.readTree(patientJson == null ? "{}" : patientJson);
        final LocalDateTime start = LocalDateTime.parse(header.path("Start").asString(), LOG_TIME);
        final byte[] samples = Arrays.copyOfRange(gtm, newline + 1, gtm.length);
        final int records = samples.length / (2 * SAMPLE_RATE);
        final StringBuilder edf = new StringBuilder();
        field(edf, "0", 8);
        field(edf, String.join(" ", patient.path("PatientIdentifier").asString("X"), patient.path("Sex").asInt() == 1 ? "M" : "F",
                patient.path("DateOfBirth").asString("X"), patient.path("LastName").asString("X")), 80);
        field(edf, "Startdate " + start.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy")).toUpperCase() + " "
                + header.path("ReferenceToken").asString("X") + " X " + header.path("SerialNumber").asString("X"), 80);
        field(edf, start.format(DateTimeFormatter.ofPattern("dd.MM.yy")), 8);
        field(edf, start.format(DateTimeFormatter.ofPattern("HH.mm.ss")), 8);
        field(edf, "512", 8);
        field(edf, "", 44);
        field(edf, String.valueOf(records), 8);
        field(edf, "1", 8);
        field(edf, "1", 4);
        for (final String[] signalField : new String[][] {{"ECG", "16"}, {"AgAgCl electrode", "80"}, {"uV", "8"},
                {"-32768", "8"}, {"32767", "8"}, {"-32768", "8"}, {"32767", "8"}, {"", "80"},
                {String.valueOf(SAMPLE_RATE), "8"}, {"", "32"}}) {
            field(edf, signalField[0], Integer.parseInt(signalField[1]));
        }
        final Path edfFile = Path.of(edfBasePath + ".edf");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(edf.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(samples, 0, records * 2 * SAMPLE_RATE);
        Files.write(edfFile, out.toByteArray());
        return edfFile;
    }

    private static void field(final StringBuilder edf, final String value, final int length) {
        final String ascii = value.replaceAll("[^\\x20-\\x7e]", "_");
        edf.append(ascii.length() > length ? ascii.substring(0, length) : ascii + " ".repeat(length - ascii.length()));
    }

    /** Answers UpdatePossible: the bundle version is the first line of the firmware binary. */
    synchronized Map<String, Object> updatePossible(final String binary, final String lastCriticalUpdate) throws IOException {
        requireConnection();
        final String bundle = bundleVersion(binary);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("IsPossible", compareVersions(bundle, firmwareVersion) > 0 && !ecgStored && !recording);
        answer.put("BundleVersion", bundle);
        answer.put("CurrentVersion", firmwareVersion);
        answer.put("IsCritical", lastCriticalUpdate != null && lastCriticalUpdate.matches("\\d+(\\.\\d+)*")
                && compareVersions(firmwareVersion, lastCriticalUpdate) < 0);
        return answer;
    }

    synchronized Map<String, Object> update(final String binary) throws IOException {
        if (!Boolean.TRUE.equals(updatePossible(binary, null).get("IsPossible"))) {
            throw new IllegalStateException("Firmware update not possible for " + binary);
        }
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("OldFirmware", firmwareVersion);
        firmwareVersion = bundleVersion(binary);
        answer.put("NewFirmware", firmwareVersion);
        selfTest = true;
        note("Firmware updated to " + firmwareVersion);
        return answer;
    }

    private static String bundleVersion(final String binary) throws IOException {
        final String version = Files.readAllLines(Path.of(binary), StandardCharsets.ISO_8859_1).stream().findFirst().orElse("").trim();
        if (!version.matches("\\d+(\\.\\d+)*")) {
            throw new IOException("Not a firmware bundle: " + binary);
        }
        return version;
    }

    static int compareVersions(final String a, final String b) {
        final String[] left = a.split("\\.");
        final String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            final int difference = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0,
                    i < right.length ? Integer.parseInt(right[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private void note(final String event) {
        log.add(now().format(LOG_TIME) + " " + event);
    }
}
