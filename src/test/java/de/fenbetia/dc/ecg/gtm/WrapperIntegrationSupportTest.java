/*
 * Checks how WrapperIntegrationSupport turns native answers into results or errors, without
 * loading the library. answering builds a dynamic proxy for NativeCommLibBridge that returns one
 * fixed JSON string for every call, and fails asserts the code and message of the resulting
 * CommunicationException. One test walks through the error shapes: a NULL pointer, non-JSON text,
 * a negative ReturnCode, a nested record that does not parse, and a refusal. The other covers the
 * combined download-and-convert answer, whose parts each carry their own ReturnCode.
 */
package de.fenbetia.dc.ecg.gtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.api.exception.CommunicationException.ERROR;
import de.fenbetia.dc.ecg.gtm.domain.ECGJobConfiguration;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** How the JSON answers of the native communication library turn into results or CommunicationExceptions. */
class WrapperIntegrationSupportTest {

    /** A wrapper whose library answers every call with the given text; null stands for a NULL pointer. */
    private static WrapperIntegrationSupport answering(String json) {
        // getLibraryArena returns this same automatic arena, and every other method answers with
        // the JSON allocated in it as a NUL-terminated string, or with NULL for null.
        Arena arena = Arena.ofAuto();
        return new WrapperIntegrationSupport((NativeCommLibBridge) Proxy.newProxyInstance(NativeCommLibBridge.class.getClassLoader(),
                new Class<?>[] {NativeCommLibBridge.class}, (proxy, method, args) -> method.getName().equals("getLibraryArena")
                        ? arena : json == null ? MemorySegment.NULL : arena.allocateFrom(json)));
    }

    private static void fails(ERROR code, String message, Executable call) {
        var e = assertThrows(CommunicationException.class, call);
        assertEquals(code, e.getCode());
        // String.valueOf keeps a null message from throwing, and a check for "" accepts any
        // message.
        assertTrue(String.valueOf(e.getMessage()).contains(message), e.getMessage());
    }

    @Test
    void errorAnswersBecomeCommunicationExceptions() {
        // A NULL answer becomes a general error, while text that is not JSON is counted as invalid
        // response data.
        fails(ERROR.COMMUNICATION_GENERAL_ERROR, "null pointer", answering(null)::openConnection);
        fails(ERROR.COMMUNICATION_INVALID_RESPONSE_DATA, "Unparseable", answering("<html>")::clearRecorder);
        // With a negative ReturnCode, the message joins ExceptionType and ExceptionMessage, here
        // "IOException: USB gone".
        fails(ERROR.COMMUNICATION_GENERAL_ERROR, "IOException: USB gone",
                answering("{\"ReturnCode\":-7,\"ExceptionType\":\"IOException\",\"ExceptionMessage\":\"USB gone\"}")::beep);
        // the recorder record arrives as a JSON string inside the answer, and is parsed a second time
        fails(ERROR.COMMUNICATION_INVALID_RESPONSE_DATA, "Unparseable", answering("{\"Result\":\"{SerialNumber\"}")::getRecorderData);
        // a refusal is an answer, not an error, until the driver judges it
        var refusing = answering("{\"ReturnCode\":0,\"Result\":false,\"Unknown\":1}");
        // prepareDevice just returns the false Result, and the unknown field does not fail the
        // parse; only GetemedECGDriver.prepare turns false into DEVICE_PREPARATION_FAILED.
        assertFalse(refusing.prepareDevice(MemorySegment.NULL));
        fails(ERROR.DEVICE_PREPARATION_FAILED, "", () -> new GetemedECGDriver(refusing).prepare(new ECGJobConfiguration()));
    }

    @Test
    void aDownloadFailsOnAnErrorInAnyPartButNotOnAMissingConversion() {
        // Each %s takes either nothing or the error fields, so every answer below can place an
        // error into one part only.
        String gtm = "\"Recording\":{\"DestinationFilePath\":\"/r/1.gtm\"%s}";
        String edf = "\"EdfConversion\":{\"ReturnCode\":-1%s}";
        String error = ",\"ExceptionType\":\"ConversionError\",\"ExceptionMessage\":\"%s failed\"";
        // An error in the Recording part fails the call with that part's message, here "download
        // failed".
        fails(ERROR.COMMUNICATION_GENERAL_ERROR, "download failed", () -> answering("{" + gtm.formatted(error.formatted("download"))
                + "," + edf.formatted("") + "}").readMeasurementsAndConvert(MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL));
        // An error in the EdfConversion part fails the call too, here with "edf failed".
        fails(ERROR.COMMUNICATION_GENERAL_ERROR, "edf failed", () -> answering("{" + gtm.formatted("")
                + "," + edf.formatted(error.formatted("edf")) + "}").readMeasurementsAndConvert(MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL));
        // A ReturnCode of -1 without exception fields is not an error: the recording is returned,
        // and its conversion keeps -1 and has no destination path.
        var recording = answering("{\"ReferenceToken\":\"job-1\"," + gtm.formatted("") + "," + edf.formatted("") + "}")
                .readMeasurementsAndConvert(MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL);
        assertEquals("/r/1.gtm", recording.getRecording().getDestinationFilePath());
        assertEquals(-1, recording.getEdfConversion().getReturnCode());
        assertNull(recording.getEdfConversion().getDestinationFilePath());
    }
}
