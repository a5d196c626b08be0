/*
 * Declares the native library's entry points as methods that take and return MemorySegments, so
 * arguments must already be native strings or pointers and the caller must decode the results.
 * Implementations own an Arena whose lifetime bounds any segment handed to the library through it,
 * such as the log callback stub that NativeLogBridge registers.
 */
package de.fenbetia.dc.ecg.gtm;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Abstraction of the native comm library.
 *
 * <p>Each method returns a {@link MemorySegment} holding the native result. For boolean-style
 * operations (including {@code setLogCallback}) use {@link WrapperIntegrationSupport#checkVoidResult}.
 */
public interface NativeCommLibBridge {

    MemorySegment openConnection();

    /**
     * Unlike openConnection, this takes the path of the port to open as a native string.
     */
    MemorySegment openSpecificConnection(MemorySegment portPath);

    MemorySegment closeConnection();

    MemorySegment clearRecorder();

    MemorySegment startOrStopRecording();

    MemorySegment prepareDevice(MemorySegment configuration);

    MemorySegment sendBeep();

    MemorySegment getRecorderData();

    /**
     * GetemedECGDriver receives this device list as one comma-separated string.
     */
    MemorySegment discoverDevices();

    /**
     * Downloads without the EDF conversion and patient data that downloadRecordingAndConvert adds.
     */
    MemorySegment downloadRecording(MemorySegment basePath, MemorySegment referenceToken);

    /**
     * Downloads a recording from an attached device and exports it as an EDF file.
     *
     * @param basePath        base path of the target file
     * @param patientDataJson JSON-serialised {@code PatientData} object
     * @param referenceToken  reference token of the recording
     */
    MemorySegment downloadRecordingAndConvert(MemorySegment basePath, MemorySegment patientDataJson, MemorySegment referenceToken);

    /**
     * Converts an existing binary recording file to EDF format.
     *
     * @param inputPath   path to the binary recording file
     * @param edfBasePath target EDF base path
     * @param patientData JSON-serialised {@code PatientData}
     */
    MemorySegment convertRecordingToEdf(MemorySegment inputPath, MemorySegment edfBasePath, MemorySegment patientData);

    /**
     * Returns the comm library version string.
     *
     * @param maxLength maximum number of bytes the input buffer can hold
     */
    MemorySegment version(MemorySegment maxLength);

    /**
     * Both arguments are native strings, so String paths from Java must be converted before the
     * call.
     */
    MemorySegment fwUpdatePossible(MemorySegment pathToBinary, MemorySegment lastCriticalUpdate);

    MemorySegment fwUpdate(MemorySegment pathToBinary);

    /**
     * Registers a callback that routes native log messages into the Java logging framework.
     *
     * <p>The callback receives the log level and a pointer to the message string.
     *
     * @param callback a function-pointer {@link MemorySegment} passed to the native library
     */
    MemorySegment setLogCallback(MemorySegment callback);

    /**
     * Activates logging of the comm library.
     */
    MemorySegment activateCommLibLog();

    /**
     * Returns the {@link Arena} owned by this bridge.
     *
     * <p>Use this arena to allocate {@link MemorySegment}s that are passed to the native library,
     * for example a callback upcall stub.
     */
    Arena getLibraryArena();

}
