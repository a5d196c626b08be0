/*
 * Implements the native bridge by forwarding each call unchanged to the matching static function
 * of CommLibWrapperIntegration. MemorySegment arguments pass straight through, and the
 * MemorySegment result comes back unchanged. The class keeps no state of its own, so every
 * instance reaches the same wrapper functions and the same library arena. Callers build the
 * argument segments and interpret the returned ones. Method names map one to one onto wrapper
 * names, except that the firmware methods drop their fw prefix on the wrapper side.
 */
package de.fenbetia.dc.ecg.gtm;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Default implementation of the NativeCommLibBridge that delegates all calls to the
 * CommLibWrapperIntegration class.
 */
public class DefaultNativeCommLibBridge implements NativeCommLibBridge {

    /**
     * As in every method here, the result is whatever segment the wrapper call returns; nothing is
     * checked, copied or converted before it reaches the caller.
     */
    @Override
    public MemorySegment openConnection() {
        return CommLibWrapperIntegration.OpenConnection();
    }

    @Override
    public MemorySegment openSpecificConnection(MemorySegment recorder) {
        return CommLibWrapperIntegration.OpenSpecificConnection(recorder);
    }

    @Override
    public MemorySegment closeConnection() {
        return CommLibWrapperIntegration.CloseConnection();
    }

    @Override
    public MemorySegment clearRecorder() {
        return CommLibWrapperIntegration.ClearRecorder();
    }

    @Override
    public MemorySegment startOrStopRecording() {
        return CommLibWrapperIntegration.StartOrStopRecording();
    }

    @Override
    public MemorySegment prepareDevice(MemorySegment configuration) {
        return CommLibWrapperIntegration.PrepareDevice(configuration);
    }

    @Override
    public MemorySegment sendBeep() {
        return CommLibWrapperIntegration.SendBeep();
    }

    @Override
    public MemorySegment getRecorderData() {
        return CommLibWrapperIntegration.GetRecorderData();
    }

    @Override
    public MemorySegment discoverDevices() {
        return CommLibWrapperIntegration.DiscoverDevices();
    }

    @Override
    public MemorySegment downloadRecording(MemorySegment destinationBaseFileName, MemorySegment referenceToken) {
        return CommLibWrapperIntegration.DownloadRecording(destinationBaseFileName, referenceToken);
    }

    @Override
    public MemorySegment downloadRecordingAndConvert(MemorySegment destinationBaseFileName, MemorySegment patientData, MemorySegment referenceToken) {
        return CommLibWrapperIntegration.DownloadRecordingAndConvert(destinationBaseFileName, patientData, referenceToken);
    }

    @Override
    public MemorySegment convertRecordingToEdf(MemorySegment sourceFileName, MemorySegment destinationFileName, MemorySegment patientData) {
        return CommLibWrapperIntegration.ConvertRecordingToEdf(sourceFileName, destinationFileName, patientData);
    }

    /**
     * Forwards to UpdatePossible, a wrapper name without the fw prefix; fwUpdate below likewise
     * goes to Update.
     */
    @Override
    public MemorySegment fwUpdatePossible(MemorySegment pathToBinary, MemorySegment lastCriticalUpdate) {
        return CommLibWrapperIntegration.UpdatePossible(pathToBinary, lastCriticalUpdate);
    }

    @Override
    public MemorySegment fwUpdate(MemorySegment pathToBinary) {
        return CommLibWrapperIntegration.Update(pathToBinary);
    }

    @Override
    public MemorySegment version(MemorySegment exePath) {
        return CommLibWrapperIntegration.Version(exePath);
    }

    @Override
    public MemorySegment setLogCallback(MemorySegment callback) {
        return CommLibWrapperIntegration.SetLogCallback(callback);
    }

    @Override
    public MemorySegment activateCommLibLog() {
        return CommLibWrapperIntegration.ActivateCommLibLog();
    }

    /**
     * Returns the static LIBRARY_ARENA field rather than a new arena, so all bridge instances hand
     * out one and the same arena.
     */
    @Override
    public Arena getLibraryArena() {
        return CommLibWrapperIntegration.LIBRARY_ARENA;
    }
}
