/*
 * Binds the C functions of a native device-communication library to Java through the foreign
 * function and memory API. Each native function has a private holder class whose static fields
 * resolve the symbol through SYMBOL_LOOKUP and link a downcall handle. For each function there are
 * also public static accessors for its descriptor, handle and address, and a wrapper that can
 * trace the call and then invokes it. Every function passes and returns only pointers, carried as
 * MemorySegment values. SYMBOL_LOOKUP must be assigned before any accessor or wrapper is first
 * used, because initialising a holder reads it.
 */
package de.fenbetia.dc.ecg.gtm;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.PaddingLayout;
import java.lang.foreign.SequenceLayout;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * All members are static and the class keeps no per-instance state, so callers use it only through
 * its static methods and constants.
 */
public class CommLibWrapperIntegration {

    /**
     * The constructor is package-private, so code outside this package cannot create instances.
     * Nothing in the class reads instance fields.
     */
    CommLibWrapperIntegration() {
        // Should not be called directly
    }
    /**
     * An automatic arena frees the segments allocated from it once the garbage collector finds
     * them unreachable. Anything allocated here therefore stays valid only while a Java reference
     * to it is held.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();
    /**
     * Boolean.getBoolean reads the system property only once, when the class initialises. The
     * property must be the text "true", in any letter case, and setting it later has no effect.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Prints one line per native call, in the form name(arg1, arg2). For a call with no arguments,
     * such as traceDowncall("SendBeep"), it prints "SendBeep()".
     */
    static void traceDowncall(String name, Object... args) {
         // Each argument is turned into text with Object::toString, so a null argument throws
         // NullPointerException here, before the native call is made.
         String traceArgs = Arrays.stream(args)
                       .map(Object::toString)
                       .collect(Collectors.joining(", "));
         // The output goes to standard output with a literal "\n" line ending, not the platform
         // line separator.
         System.out.printf("%s(%s)\n", name, traceArgs);
    }

    /**
     * Resolves a symbol name to the address of a native function. Each holder class calls this
     * while it initialises.
     */
    static MemorySegment findOrThrow(String symbol) {
        // SYMBOL_LOOKUP is dereferenced here, so a null lookup throws NullPointerException inside
        // the holder's static initialiser. An unknown symbol throws UnsatisfiedLinkError; because
        // it is an Error, class initialisation passes it on unwrapped, and later uses of that
        // holder throw NoClassDefFoundError.
        return SYMBOL_LOOKUP.find(symbol)
            .orElseThrow(() -> new UnsatisfiedLinkError("unresolved symbol: " + symbol));
    }

    /**
     * Builds a handle to the interface method that an upcall stub will call back into. The Java
     * method type is derived from the C descriptor; for example, address layouts become
     * MemorySegment and C_INT becomes int.
     */
    static MethodHandle upcallHandle(Class<?> fi, String name, FunctionDescriptor fdesc) {
        try {
            // The lookup object belongs to this class, so fi and its method must be accessible
            // from this package. The method's Java signature must match fdesc.toMethodType()
            // exactly, or the lookup fails.
            return MethodHandles.lookup().findVirtual(fi, name, fdesc.toMethodType());
        } catch (ReflectiveOperationException ex) {
            // A missing or inaccessible method is treated as an impossible state: it is rethrown
            // unchecked, so callers never have to handle a checked exception.
            throw new AssertionError(ex);
        }
    }

    /**
     * Returns a copy of a layout in which every value layout, however deeply nested, has the given
     * byte alignment. For example, with align 1, struct {char; int} becomes a 5-byte layout with
     * the int at offset 1, which structLayout would otherwise reject as misaligned.
     */
    static MemoryLayout align(MemoryLayout layout, long align) {
        // MemoryLayout is a sealed interface with exactly these four subtypes, so the switch
        // covers every case without a default branch.
        return switch (layout) {
            // Padding layouts are returned unchanged, so any explicit padding already in a struct
            // keeps its byte size and still shifts the members that follow it.
            case PaddingLayout p -> p;
            // withByteAlignment keeps the carrier type, byte order and name of the value layout,
            // and changes only its alignment.
            case ValueLayout v -> v.withByteAlignment(align);
            // Members are aligned first and the group is then rebuilt. A group's alignment comes
            // from its members, so once they are relaxed the new group is relaxed too.
            case GroupLayout g -> {
                MemoryLayout[] alignedMembers = g.memberLayouts().stream()
                        .map(m -> align(m, align)).toArray(MemoryLayout[]::new);
                // The group is built anew from the aligned members, so it keeps nothing that was
                // attached to g itself and carries only what the members bring.
                yield g instanceof StructLayout ?
                        MemoryLayout.structLayout(alignedMembers) : MemoryLayout.unionLayout(alignedMembers);
            }
            // The element count is kept and only the element layout is aligned. For example, a
            // sequence of 4 ints aligned to 1 still takes 16 bytes, but may start at any address.
            case SequenceLayout s -> MemoryLayout.sequenceLayout(s.elementCount(), align(s.elementLayout(), align));
        };
    }

    /**
     * Every holder class reads this lookup while it initialises. It is package-private and not
     * final, so it must be assigned within this package before the first native function is used.
     */
    static SymbolLookup SYMBOL_LOOKUP;
    /**
     * These constants map C scalar types to Java value layouts with the platform's native byte
     * order. Descriptors in this class use only C_POINTER.
     */
    public static final ValueLayout.OfByte C_CHAR = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfShort C_SHORT = ValueLayout.JAVA_SHORT;
    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong C_LONG_LONG = ValueLayout.JAVA_LONG;
    public static final ValueLayout.OfFloat C_FLOAT = ValueLayout.JAVA_FLOAT;
    public static final ValueLayout.OfDouble C_DOUBLE = ValueLayout.JAVA_DOUBLE;
    /**
     * The target layout is a byte sequence of Long.MAX_VALUE elements, so every pointer the linker
     * returns comes back as a segment of that size. Callers can read strings or bytes from it
     * directly, without reinterpret, but the segment carries no bounds check of its own.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS
                .withTargetLayout(
                    MemoryLayout.sequenceLayout(java.lang.Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    /**
     * C_LONG is the same 64-bit layout as C_LONG_LONG.
     */
    public static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    /**
     * Each holder's static fields initialise together the first time any of them is read. Even
     * CloseConnection$descriptor() therefore needs the symbol to resolve and the downcall to link.
     */
    private static class CloseConnection {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        /**
         * The address is resolved once and cached for the life of the class loader.
         */
        public static final MemorySegment ADDR = findOrThrow("CloseConnection");

        /**
         * The handle's type is ()MemorySegment, derived from DESC: the first layout is the return
         * value and the ones after it are parameters, here none.
         */
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * The accessors return the cached objects themselves, so a caller can build its own call, for
     * example with a different linker option, without linking the symbol again.
     */
    public static FunctionDescriptor CloseConnection$descriptor() {
        return CloseConnection.DESC;
    }

    public static MethodHandle CloseConnection$handle() {
        return CloseConnection.HANDLE;
    }

    public static MemorySegment CloseConnection$address() {
        return CloseConnection.ADDR;
    }

    /**
     * This wrapper takes no arguments and returns the native result pointer unchanged.
     * Interpreting what it points to, and freeing it, is up to the caller and the native library.
     */
    public static MemorySegment CloseConnection() {
        var mh$ = CloseConnection.HANDLE;
        try {
            // When tracing is off, traceDowncall is never called, so the call costs no string
            // building.
            if (TRACE_DOWNCALLS) {
                traceDowncall("CloseConnection");
            }
             // invokeExact needs the static call type to match the handle's type exactly: no
             // arguments and a MemorySegment result. Removing the cast would make the call fail
             // with WrongMethodTypeException.
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           // invokeExact is declared to throw Throwable. Every failure, including a mismatched
           // call type, is turned into an unchecked AssertionError that keeps the original as its
           // cause.
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor lists only a return pointer, so the native function is linked as taking no
     * parameters.
     */
    private static class DiscoverDevices {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("DiscoverDevices");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Discover any ECG-lab device connected via USB<br>
     * {@snippet lang = c :
     * PCharBuffer_t DiscoverDevices()
     *}
     */
    public static FunctionDescriptor DiscoverDevices$descriptor() {
        return DiscoverDevices.DESC;
    }

    /**
     * Discover any ECG-lab device connected via USB<br>
     * {@snippet lang = c :
     * PCharBuffer_t DiscoverDevices()
     *}
     */
    public static MethodHandle DiscoverDevices$handle() {
        return DiscoverDevices.HANDLE;
    }

    /**
     * Discover any ECG-lab device connected via USB<br>
     * {@snippet lang = c :
     * PCharBuffer_t DiscoverDevices()
     *}
     */
    public static MemorySegment DiscoverDevices$address() {
        return DiscoverDevices.ADDR;
    }

    /**
     * Discover any ECG-lab device connected via USB<br>
     * {@snippet lang = c :
     * PCharBuffer_t DiscoverDevices()
     *}
     */
    public static MemorySegment DiscoverDevices() {
        var mh$ = DiscoverDevices.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("DiscoverDevices");
            }
             // The returned segment belongs to the global scope. No Java arena owns it, so Java
             // never frees it.
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has a return pointer and one pointer parameter, so the wrapper takes exactly
     * one MemorySegment.
     */
    private static class OpenSpecificConnection {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("OpenSpecificConnection");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * connects to a previously discovered device reference
     */
    public static FunctionDescriptor OpenSpecificConnection$descriptor() {
        return OpenSpecificConnection.DESC;
    }

    /**
     * connects to a previously discovered device reference
     */
    public static MethodHandle OpenSpecificConnection$handle() {
        return OpenSpecificConnection.HANDLE;
    }

    /**
     * connects to a previously discovered device reference
     */
    public static MemorySegment OpenSpecificConnection$address() {
        return OpenSpecificConnection.ADDR;
    }

    /**
     * connects to a previously discovered device reference
     */
    public static MemorySegment OpenSpecificConnection(MemorySegment recorder) {
        var mh$ = OpenSpecificConnection.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("OpenSpecificConnection", recorder);
            }
             // recorder is passed as a raw address. A segment from an arena must stay open until
             // the call returns, and MemorySegment.NULL passes a zero pointer.
             return (MemorySegment)mh$.invokeExact(recorder);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Like CloseConnection, this holder links a parameterless function that returns a pointer.
     */
    private static class OpenConnection {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("OpenConnection");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Opens a connection to a directly connected device using leads as electrodes. The first device found will be used.
     */
    public static FunctionDescriptor OpenConnection$descriptor() {
        return OpenConnection.DESC;
    }

    /**
     * Opens a connection to a directly connected device using leads as electrodes. The first device found will be used.
     */
    public static MethodHandle OpenConnection$handle() {
        return OpenConnection.HANDLE;
    }

    /**
     * Opens a connection to a directly connected device using leads as electrodes. The first device found will be used.
     */
    public static MemorySegment OpenConnection$address() {
        return OpenConnection.ADDR;
    }

    /**
     * Opens a connection to a directly connected device using leads as electrodes. The first device found will be used.
     */
    public static MemorySegment OpenConnection() {
        var mh$ = OpenConnection.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("OpenConnection");
            }
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The function is linked with no parameters, so the Java wrapper has no way to choose which
     * connection it acts on.
     */
    private static class SendBeep {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("SendBeep");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * sends beep to specific connection
     */
    public static FunctionDescriptor SendBeep$descriptor() {
        return SendBeep.DESC;
    }

    /**
     * sends beep to specific connection
     */
    public static MethodHandle SendBeep$handle() {
        return SendBeep.HANDLE;
    }

    /**
     * sends beep to specific connection
     */
    public static MemorySegment SendBeep$address() {
        return SendBeep.ADDR;
    }

    /**
     * sends beep to specific connection
     */
    public static MemorySegment SendBeep() {
        var mh$ = SendBeep.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("SendBeep");
            }
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor takes no parameters, so a single native entry point handles both starting and
     * stopping.
     */
    private static class StartOrStopRecording {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("StartOrStopRecording");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Starts or stops a recording<br>
     * {@snippet lang = c :
     * PCharBuffer_t StartOrStopRecording()
     *}
     */
    public static FunctionDescriptor StartOrStopRecording$descriptor() {
        return StartOrStopRecording.DESC;
    }

    /**
     * Starts or stops a recording<br>
     * {@snippet lang = c :
     * PCharBuffer_t StartOrStopRecording()
     *}
     */
    public static MethodHandle StartOrStopRecording$handle() {
        return StartOrStopRecording.HANDLE;
    }

    /**
     * Starts or stops a recording<br>
     * {@snippet lang = c :
     * PCharBuffer_t StartOrStopRecording()
     *}
     */
    public static MemorySegment StartOrStopRecording$address() {
        return StartOrStopRecording.ADDR;
    }

    /**
     * Starts or stops a recording<br>
     * {@snippet lang = c :
     * PCharBuffer_t StartOrStopRecording()
     *}
     */
    public static MemorySegment StartOrStopRecording() {
        var mh$ = StartOrStopRecording.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("StartOrStopRecording");
            }
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * GetRecorderData takes no parameters and returns a pointer whose content the caller must
     * interpret.
     */
    private static class GetRecorderData {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("GetRecorderData");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor GetRecorderData$descriptor() {
        return GetRecorderData.DESC;
    }

    public static MethodHandle GetRecorderData$handle() {
        return GetRecorderData.HANDLE;
    }

    public static MemorySegment GetRecorderData$address() {
        return GetRecorderData.ADDR;
    }

    /**
     * As in the other wrappers, tracing happens before the call, so the trace line appears even if
     * the native call then fails.
     */
    public static MemorySegment GetRecorderData() {
        var mh$ = GetRecorderData.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("GetRecorderData");
            }
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has a return pointer and two pointer parameters, matching the two
     * MemorySegment arguments of the wrapper below, in the same order.
     */
    private static class DownloadRecording {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("DownloadRecording");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Downloads a recording from a connected CardioPatch device<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecording(PCharBuffer_t *destinationBaseFileName, uintptr_t *referenceToken)
     *}
     */
    public static FunctionDescriptor DownloadRecording$descriptor() {
        return DownloadRecording.DESC;
    }

    /**
     * Downloads a recording from a connected CardioPatch device<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecording(PCharBuffer_t *destinationBaseFileName, uintptr_t *referenceToken)
     *}
     */
    public static MethodHandle DownloadRecording$handle() {
        return DownloadRecording.HANDLE;
    }

    /**
     * Downloads a recording from a connected CardioPatch device<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecording(PCharBuffer_t *destinationBaseFileName, uintptr_t *referenceToken)
     *}
     */
    public static MemorySegment DownloadRecording$address() {
        return DownloadRecording.ADDR;
    }

    /**
     * Downloads a recording from a connected CardioPatch device<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecording(PCharBuffer_t *destinationBaseFileName, uintptr_t *referenceToken)
     *}
     */
    public static MemorySegment DownloadRecording(MemorySegment destinationBaseFileName, MemorySegment referenceToken) {
        var mh$ = DownloadRecording.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("DownloadRecording", destinationBaseFileName, referenceToken);
            }
             // The arguments are passed as addresses in declaration order: destinationBaseFileName
             // first, then referenceToken. Swapping them still matches the handle's type, so no
             // error would be raised.
             return (MemorySegment)mh$.invokeExact(destinationBaseFileName, referenceToken);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has a return pointer and three pointer parameters: destinationBaseFileName,
     * patientData and referenceToken, in that order.
     */
    private static class DownloadRecordingAndConvert {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("DownloadRecordingAndConvert");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Downloads a recording from a connected CardioPatch device and converts it to an EDF+ file at the specified location<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecordingAndConvert(PCharBuffer_t *destinationBaseFileName, PCharBuffer_t patientData, uintptr_t *referenceToken)
     *}
     */
    public static FunctionDescriptor DownloadRecordingAndConvert$descriptor() {
        return DownloadRecordingAndConvert.DESC;
    }

    /**
     * Downloads a recording from a connected CardioPatch device and converts it to an EDF+ file at the specified location<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecordingAndConvert(PCharBuffer_t *destinationBaseFileName, PCharBuffer_t patientData, uintptr_t *referenceToken)
     *}
     */
    public static MethodHandle DownloadRecordingAndConvert$handle() {
        return DownloadRecordingAndConvert.HANDLE;
    }

    /**
     * Downloads a recording from a connected CardioPatch device and converts it to an EDF+ file at the specified location<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecordingAndConvert(PCharBuffer_t *destinationBaseFileName, PCharBuffer_t patientData, uintptr_t *referenceToken)
     *}
     */
    public static MemorySegment DownloadRecordingAndConvert$address() {
        return DownloadRecordingAndConvert.ADDR;
    }

    /**
     * Downloads a recording from a connected CardioPatch device and converts it to an EDF+ file at the specified location<br>
     * {@snippet lang = c :
     * PCharBuffer_t DownloadRecordingAndConvert(PCharBuffer_t *destinationBaseFileName, PCharBuffer_t patientData, uintptr_t *referenceToken)
     *}
     */
    public static MemorySegment DownloadRecordingAndConvert(MemorySegment destinationBaseFileName, MemorySegment patientData, MemorySegment referenceToken) {
        var mh$ = DownloadRecordingAndConvert.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("DownloadRecordingAndConvert", destinationBaseFileName, patientData, referenceToken);
            }
             // All three segments must stay alive until the native function returns. Any pointer
             // the native side keeps afterwards must stay valid as long as it is used.
             return (MemorySegment)mh$.invokeExact(destinationBaseFileName, patientData, referenceToken);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has a return pointer and three pointer parameters: sourceFileName,
     * destinationFileName and patientData, in that order.
     */
    private static class ConvertRecordingToEdf {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("ConvertRecordingToEdf");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Converts the specified recording to an EDF file<br>
     * {@snippet lang = c :
     * PCharBuffer_t ConvertRecordingToEdf(PCharBuffer_t *sourceFileName, PCharBuffer_t *destinationFileName, PCharBuffer_t patientData)
     *}
     */
    public static FunctionDescriptor ConvertRecordingToEdf$descriptor() {
        return ConvertRecordingToEdf.DESC;
    }

    /**
     * Converts the specified recording to an EDF file<br>
     * {@snippet lang = c :
     * PCharBuffer_t ConvertRecordingToEdf(PCharBuffer_t *sourceFileName, PCharBuffer_t *destinationFileName, PCharBuffer_t patientData)
     *}
     */
    public static MethodHandle ConvertRecordingToEdf$handle() {
        return ConvertRecordingToEdf.HANDLE;
    }

    /**
     * Converts the specified recording to an EDF file<br>
     * {@snippet lang = c :
     * PCharBuffer_t ConvertRecordingToEdf(PCharBuffer_t *sourceFileName, PCharBuffer_t *destinationFileName, PCharBuffer_t patientData)
     *}
     */
    public static MemorySegment ConvertRecordingToEdf$address() {
        return ConvertRecordingToEdf.ADDR;
    }

    /**
     * Converts the specified recording to an EDF file<br>
     * {@snippet lang = c :
     * PCharBuffer_t ConvertRecordingToEdf(PCharBuffer_t *sourceFileName, PCharBuffer_t *destinationFileName, PCharBuffer_t patientData)
     *}
     */
    public static MemorySegment ConvertRecordingToEdf(MemorySegment sourceFileName, MemorySegment destinationFileName, MemorySegment patientData) {
        var mh$ = ConvertRecordingToEdf.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("ConvertRecordingToEdf", sourceFileName, destinationFileName, patientData);
            }
             // The handle's type is (MemorySegment, MemorySegment, MemorySegment)MemorySegment, so
             // each argument must be statically typed as MemorySegment for invokeExact to accept
             // it.
             return (MemorySegment)mh$.invokeExact(sourceFileName, destinationFileName, patientData);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * ClearRecorder takes no parameters and returns a pointer.
     */
    private static class ClearRecorder {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("ClearRecorder");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor ClearRecorder$descriptor() {
        return ClearRecorder.DESC;
    }

    public static MethodHandle ClearRecorder$handle() {
        return ClearRecorder.HANDLE;
    }

    public static MemorySegment ClearRecorder$address() {
        return ClearRecorder.ADDR;
    }

    public static MemorySegment ClearRecorder() {
        var mh$ = ClearRecorder.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("ClearRecorder");
            }
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * settings is linked as a single pointer parameter. A Java string must first be copied into
     * native memory, for example with an arena's allocateFrom, to give a terminated char array.
     */
    private static class PrepareDevice {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("PrepareDevice");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Prepares a CardioPatch device for recording and configures it with a consistent expected configuration and measurement options. The device must be in standby mode.<br>
     * {@snippet lang = c :
     * PCharBuffer_t PrepareDevice(char *settings)
     *}
     */
    public static FunctionDescriptor PrepareDevice$descriptor() {
        return PrepareDevice.DESC;
    }

    /**
     * Prepares a CardioPatch device for recording and configures it with a consistent expected configuration and measurement options. The device must be in standby mode.<br>
     * {@snippet lang = c :
     * PCharBuffer_t PrepareDevice(char *settings)
     *}
     */
    public static MethodHandle PrepareDevice$handle() {
        return PrepareDevice.HANDLE;
    }

    /**
     * Prepares a CardioPatch device for recording and configures it with a consistent expected configuration and measurement options. The device must be in standby mode.<br>
     * {@snippet lang = c :
     * PCharBuffer_t PrepareDevice(char *settings)
     *}
     */
    public static MemorySegment PrepareDevice$address() {
        return PrepareDevice.ADDR;
    }

    /**
     * Prepares a CardioPatch device for recording and configures it with a consistent expected configuration and measurement options. The device must be in standby mode.<br>
     * {@snippet lang = c :
     * PCharBuffer_t PrepareDevice(char *settings)
     *}
     */
    public static MemorySegment PrepareDevice(MemorySegment settings) {
        var mh$ = PrepareDevice.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("PrepareDevice", settings);
            }
             // The settings segment is not copied by the Java side, so it must remain valid for
             // the whole call.
             return (MemorySegment)mh$.invokeExact(settings);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Version takes one pointer parameter, exePath, and returns a pointer.
     */
    private static class Version {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("Version");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Returns executable&#39;s version as string
     */
    public static FunctionDescriptor Version$descriptor() {
        return Version.DESC;
    }

    /**
     * Returns executable&#39;s version as string
     */
    public static MethodHandle Version$handle() {
        return Version.HANDLE;
    }

    /**
     * Returns executable&#39;s version as string
     */
    public static MemorySegment Version$address() {
        return Version.ADDR;
    }

    /**
     * Returns executable&#39;s version as string
     */
    public static MemorySegment Version(MemorySegment exePath) {
        var mh$ = Version.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("Version", exePath);
            }
             // exePath is passed unchanged. Because results are sized by C_POINTER's target
             // layout, a returned text can be read with getString(0).
             return (MemorySegment)mh$.invokeExact(exePath);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The descriptor has a return pointer and two pointer parameters: pathToBinary and then
     * lastCriticalUpdate.
     */
    private static class UpdatePossible {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("UpdatePossible");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor UpdatePossible$descriptor() {
        return UpdatePossible.DESC;
    }

    public static MethodHandle UpdatePossible$handle() {
        return UpdatePossible.HANDLE;
    }

    public static MemorySegment UpdatePossible$address() {
        return UpdatePossible.ADDR;
    }

    public static MemorySegment UpdatePossible(MemorySegment pathToBinary, MemorySegment lastCriticalUpdate) {
        var mh$ = UpdatePossible.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("UpdatePossible", pathToBinary, lastCriticalUpdate);
            }
             // Both arguments are raw addresses, and the wrapper applies no checks before passing
             // them to native code.
             return (MemorySegment)mh$.invokeExact(pathToBinary, lastCriticalUpdate);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Update takes one pointer parameter, pathToBinary, and returns a pointer.
     */
    private static class Update {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("Update");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Updates an executable
     */
    public static FunctionDescriptor Update$descriptor() {
        return Update.DESC;
    }

    /**
     * Updates an executable
     */
    public static MethodHandle Update$handle() {
        return Update.HANDLE;
    }

    /**
     * Updates an executable
     */
    public static MemorySegment Update$address() {
        return Update.ADDR;
    }

    /**
     * Updates an executable
     */
    public static MemorySegment Update(MemorySegment pathToBinary) {
        var mh$ = Update.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("Update", pathToBinary);
            }
             return (MemorySegment)mh$.invokeExact(pathToBinary);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * The single parameter is a function pointer. In Java it would come from Linker.upcallStub,
     * built with a handle such as upcallHandle returns, and the stub's arena must stay open as
     * long as native code may call it.
     */
    private static class SetLogCallback {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER,
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("SetLogCallback");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Logging callback
     */
    public static FunctionDescriptor SetLogCallback$descriptor() {
        return SetLogCallback.DESC;
    }

    /**
     * Logging callback
     */
    public static MethodHandle SetLogCallback$handle() {
        return SetLogCallback.HANDLE;
    }

    /**
     * Logging callback
     */
    public static MemorySegment SetLogCallback$address() {
        return SetLogCallback.ADDR;
    }

    /**
     * Logging callback
     */
    public static MemorySegment SetLogCallback(MemorySegment callback) {
        var mh$ = SetLogCallback.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("SetLogCallback", callback);
            }
             // The callback segment is passed as a plain address. Closing the stub's arena while
             // the native side still holds the pointer leaves it pointing to freed code.
             return (MemorySegment)mh$.invokeExact(callback);
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * ActivateCommLibLog takes no parameters and returns a pointer, like the other parameterless
     * functions here.
     */
    private static class ActivateCommLibLog {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            C_POINTER
        );

        public static final MemorySegment ADDR = findOrThrow("ActivateCommLibLog");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Activates internal logging callback (and saves to file in Debug build)
     */
    public static FunctionDescriptor ActivateCommLibLog$descriptor() {
        return ActivateCommLibLog.DESC;
    }

    /**
     * Activates internal logging callback (and saves to file in Debug build)
     */
    public static MethodHandle ActivateCommLibLog$handle() {
        return ActivateCommLibLog.HANDLE;
    }

    /**
     * Activates internal logging callback (and saves to file in Debug build)
     */
    public static MemorySegment ActivateCommLibLog$address() {
        return ActivateCommLibLog.ADDR;
    }

    /**
     * Activates internal logging callback (and saves to file in Debug build)
     */
    public static MemorySegment ActivateCommLibLog() {
        var mh$ = ActivateCommLibLog.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("ActivateCommLibLog");
            }
             // As with every wrapper, the first call also triggers the holder's symbol lookup and
             // linking. A missing symbol therefore shows up here, not when the outer class loads.
             return (MemorySegment)mh$.invokeExact();
        } catch (Throwable ex$) {
           throw new AssertionError("should not reach here", ex$);
        }
    }

}
