/*
 * Stand-in for the native CommLibWrapper library that DefaultNativeCommLibBridge reaches through
 * CommLibWrapperIntegration. Every entry point answers with the JSON text the wrapper returns
 * (ReturnCode, ExceptionType, ExceptionMessage plus the call's payload), computed from a
 * SimulatedEcgRecorder. An exception of the recorder becomes an error answer, an unplugged
 * recorder behind an open connection a NULL pointer. Native log messages go through the callback
 * registered with SetLogCallback, as the real library does.
 */
package de.fenbetia.dc.ecg.gtm;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import tools.jackson.databind.ObjectMapper;

public class SimulatedNativeCommLibBridge implements NativeCommLibBridge {

    public static final String VERSION = "CommLibWrapper stand-in 1.0";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int LOG_LEVEL_DEBUG = 0;

    private final Arena arena = Arena.ofAuto();
    private final SimulatedEcgRecorder recorder;
    private MethodHandle logCallback;
    private boolean logActive;

    public SimulatedNativeCommLibBridge(final SimulatedEcgRecorder recorder) {
        this.recorder = recorder;
    }

    private MemorySegment answer(final String function, final Callable<Map<String, Object>> call) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("ReturnCode", 0);
        try {
            recorder.checkFailure(function);
            json.putAll(call.call());
        } catch (final SimulatedEcgRecorder.DeviceGone e) {
            log(function + " -> NULL (device gone)");
            return MemorySegment.NULL;
        } catch (final Exception e) {
            json.put("ReturnCode", -1);
            json.put("ExceptionType", e.getClass().getSimpleName());
            json.put("ExceptionMessage", e.getMessage());
        }
        final String text = MAPPER.writeValueAsString(json);
        log(function + " -> " + text);
        return arena.allocateFrom(text);
    }

    private MemorySegment result(final String function, final Callable<Object> call) {
        return answer(function, () -> Map.of("Result", call.call()));
    }

    private MemorySegment none(final String function, final Runnable call) {
        return answer(function, () -> {
            call.run();
            return Map.of();
        });
    }

    private static String text(final MemorySegment segment) {
        return segment == null || segment.equals(MemorySegment.NULL) ? null : segment.getString(0);
    }

    private void log(final String message) {
        if (logActive && logCallback != null) {
            try {
                logCallback.invokeExact(LOG_LEVEL_DEBUG, arena.allocateFrom("[simulator] " + message));
            } catch (final Throwable e) {
                logActive = false;
            }
        }
    }

    private static Map<String, Object> fileResult(final Path file) throws Exception {
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("ReturnCode", 0);
        result.put("DestinationFilePath", file.toAbsolutePath().toString());
        result.put("MD5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
        return result;
    }

    @Override
    public MemorySegment openConnection() {
        return result("OpenConnection", recorder::open);
    }

    @Override
    public MemorySegment openSpecificConnection(final MemorySegment portPath) {
        return result("OpenSpecificConnection", recorder::open);
    }

    @Override
    public MemorySegment closeConnection() {
        return none("CloseConnection", recorder::close);
    }

    @Override
    public MemorySegment clearRecorder() {
        return result("ClearRecorder", recorder::clear);
    }

    @Override
    public MemorySegment startOrStopRecording() {
        return none("StartOrStopRecording", recorder::startOrStopRecording);
    }

    @Override
    public MemorySegment prepareDevice(final MemorySegment configuration) {
        return result("PrepareDevice", () -> recorder.prepare(text(configuration)));
    }

    @Override
    public MemorySegment sendBeep() {
        return none("SendBeep", recorder::beep);
    }

    @Override
    public MemorySegment getRecorderData() {
        return result("GetRecorderData", () -> MAPPER.writeValueAsString(recorder.status()));
    }

    @Override
    public MemorySegment discoverDevices() {
        return result("DiscoverDevices", recorder::discover);
    }

    @Override
    public MemorySegment downloadRecording(final MemorySegment basePath, final MemorySegment referenceToken) {
        return answer("DownloadRecording", () -> Map.of("ReferenceToken", text(referenceToken),
                "Recording", download(text(basePath), text(referenceToken))));
    }

    /** The .gtm file result; RecordingStopped tells whether the download had to stop a recording. */
    private Map<String, Object> download(final String basePath, final String referenceToken) throws Exception {
        final boolean wasRecording = recorder.isRecording();
        final Map<String, Object> recording = fileResult(recorder.download(basePath, referenceToken));
        recording.put("RecordingStopped", wasRecording);
        return recording;
    }

    @Override
    public MemorySegment downloadRecordingAndConvert(final MemorySegment basePath, final MemorySegment patientDataJson,
                                                     final MemorySegment referenceToken) {
        return answer("DownloadRecordingAndConvert", () -> {
            final String base = text(basePath);
            final Map<String, Object> recording = download(base, text(referenceToken));
            final Path gtmFile = Path.of((String) recording.get("DestinationFilePath"));
            final Map<String, Object> edf = SimulatedEcgRecorder.EDF_DEVICE_TYPE.equals(recorder.getDeviceType())
                    ? fileResult(SimulatedEcgRecorder.convertToEdf(gtmFile, base, text(patientDataJson)))
                    : new LinkedHashMap<>(Map.of("ReturnCode", -1));
            edf.put("SourceFilePath", gtmFile.toAbsolutePath().toString());
            edf.put("ReferenceToken", text(referenceToken));
            return Map.of("ReferenceToken", text(referenceToken), "Recording", recording, "EdfConversion", edf);
        });
    }

    @Override
    public MemorySegment convertRecordingToEdf(final MemorySegment inputPath, final MemorySegment edfBasePath,
                                               final MemorySegment patientData) {
        return answer("ConvertRecordingToEdf", () -> fileResult(
                SimulatedEcgRecorder.convertToEdf(Path.of(text(inputPath)), text(edfBasePath), text(patientData))));
    }

    @Override
    public MemorySegment version(final MemorySegment maxLength) {
        return result("Version", () -> VERSION);
    }

    @Override
    public MemorySegment fwUpdatePossible(final MemorySegment pathToBinary, final MemorySegment lastCriticalUpdate) {
        return answer("UpdatePossible", () -> recorder.updatePossible(text(pathToBinary), text(lastCriticalUpdate)));
    }

    @Override
    public MemorySegment fwUpdate(final MemorySegment pathToBinary) {
        return answer("Update", () -> recorder.update(text(pathToBinary)));
    }

    @Override
    public MemorySegment setLogCallback(final MemorySegment callback) {
        return none("SetLogCallback", () -> logCallback = Linker.nativeLinker()
                .downcallHandle(callback, FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.ADDRESS)));
    }

    @Override
    public MemorySegment activateCommLibLog() {
        return none("ActivateCommLibLog", () -> logActive = true);
    }

    @Override
    public Arena getLibraryArena() {
        return arena;
    }
}
