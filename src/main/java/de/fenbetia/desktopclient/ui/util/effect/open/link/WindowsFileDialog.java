/*
 * Shows the Windows folder picker through a native library called with the foreign function API.
 * On first use the library is copied from classpath resources into the temp directory and loaded.
 * Two downcall handles are then bound: one opens the dialog and returns a UTF-8 string, the other
 * frees that string. showDirectoryDialog copies title and path into native memory and passes the
 * frame's window handle, or 0, as owner. It then copies the returned string into Java and frees
 * the native copy. All state lives in static fields set by a synchronized initializer.
 */
package de.fenbetia.desktopclient.ui.util.effect.open.link;

import de.fenbetia.desktopclient.ui.MainApplication;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JFrame;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsFileDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsFileDialog.class);
    /**
     * Points to an unbounded byte sequence, so a returned char* can be read with getString without
     * knowing its length.
     */
    private static final AddressLayout STRING_POINTER =
            ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));
    private static final int NO_OFFSET = 0;
    public static final String JAVA_TMPDIR_PROPERTY = "java.io.tmpdir";
    public static final String NATIVES_SUBDIR = "/natives/";
    private static final String DLL_NAME = "flow_windows_amd64.dll";
    private static final String CHOOSE_DIRECTORY_NATIVE_FUNCTION_NAME = "chooseDirectoryNative";
    /**
     * The order of the three argument layouts must match the arguments passed to invoke in
     * showDirectoryDialog.
     */
    private static final FunctionDescriptor CHOOSE_DIRECTORY_NATIVE_FUNCTION_DESCRIPTOR = FunctionDescriptor.of(
            STRING_POINTER, // return char* (UTF8)
            ValueLayout.JAVA_LONG, // long window
            STRING_POINTER, // char* (UTF8) title
            STRING_POINTER  // char* (UTF8) path
    );
    private static final String FREE_STRING_FUNCTION_NAME = "freeString";
    private static final FunctionDescriptor FREE_STRING_FUNCTION_DESCRIPTOR = FunctionDescriptor.ofVoid(STRING_POINTER);
    /**
     * Set only after both handles are bound, so an initialization that throws is attempted again
     * on the next call.
     */
    private static boolean isInitialized = false;
    /**
     * Automatic arena kept in a static field, so the loaded library stays reachable while the
     * class is loaded.
     */
    private static Arena managedArena;
    private static MethodHandle chooseDirectoryNativeFunctionHandle;
    private static MethodHandle freeStringHandle;

    private WindowsFileDialog() {
    }


    private static Path getPathToNativeDLL() throws DesktopUtil.FileDialogDllException {
        // Extracts to a fixed file name in java.io.tmpdir. An existing file is deleted first,
        // because Files.copy without options fails when the target exists. When that file is in
        // use by another running instance, a new subfolder of java.io.tmpdir is used instead.
        Path dllPath = Path.of(System.getProperty(JAVA_TMPDIR_PROPERTY))
                .resolve(DLL_NAME);
        if (dllPath.toFile().exists()) {
            try {
                Files.delete(dllPath);
            } catch (IOException ex) {
                try {
                    dllPath = Files.createTempDirectory(dllPath.getParent(), "natives").resolve(DLL_NAME);
                } catch (IOException e) {
                    throw new DesktopUtil.FileDialogDllException("Cannot delete existing " + dllPath, ex);
                }
            }
        }
        try (final InputStream dllAsStream = MainApplication.class
                .getResourceAsStream(NATIVES_SUBDIR + DLL_NAME)) {
            // getResourceAsStream returns null for a missing resource. Since this exception is an
            // IOException, the catch below rewraps it with the extraction message.
            if (dllAsStream == null) {
                throw new DesktopUtil.FileDialogDllException(
                        "Cannot find " + NATIVES_SUBDIR + DLL_NAME + " in resources."
                );
            }
            Files.copy(dllAsStream, dllPath);
        } catch (IOException ex) {
            throw new DesktopUtil.FileDialogDllException(
                    "Cannot extract " + NATIVES_SUBDIR + DLL_NAME + " from resources", ex
            );
        }
        return dllPath;
    }

    private static synchronized void initializeDLL(Path dllPath)
            throws DesktopUtil.FileDialogDllException {
        // Checked again under the lock, because showDirectoryDialog reads the flag without
        // synchronization before calling in.
        if (isInitialized) {
            return;
        }

        managedArena = Arena.ofAuto();
        // Loads the library into the process and ties its lifetime to managedArena.
        SymbolLookup lookup = SymbolLookup.libraryLookup(dllPath, managedArena);

        MemorySegment chooseDirectoryNativeSymbol = lookup
                .find(CHOOSE_DIRECTORY_NATIVE_FUNCTION_NAME)
                .orElseThrow(() -> new DesktopUtil.FileDialogDllException(
                        "Function '" + CHOOSE_DIRECTORY_NATIVE_FUNCTION_NAME + "' not found"
                ));
        MemorySegment freeStringSymbol = lookup.find(FREE_STRING_FUNCTION_NAME)
                .orElseThrow(() -> new DesktopUtil.FileDialogDllException(
                        "Function '" + FREE_STRING_FUNCTION_NAME + "' not found"
                ));
        Linker linker = Linker.nativeLinker();
        chooseDirectoryNativeFunctionHandle = linker.downcallHandle(
                chooseDirectoryNativeSymbol,
                CHOOSE_DIRECTORY_NATIVE_FUNCTION_DESCRIPTOR
        );
        freeStringHandle = linker.downcallHandle(
                freeStringSymbol,
                FREE_STRING_FUNCTION_DESCRIPTOR
        );
        isInitialized = true;
    }

    private static Optional<Long> getNativeHandle(Window window) {
        try {
            // get peer
            Field field = Component.class.getDeclaredField("peer");
            field.setAccessible(true);
            Object peer = field.get(window);
            field.setAccessible(false);
            // A window that is not yet displayable has no peer, so no native handle exists yet.
            if (peer == null)
                return Optional.empty();

            // get hWnd
            Method method = peer.getClass().getMethod("getHWnd");
            long handle = (long) method.invoke(peer);
            return Optional.of(handle);
        } catch (Exception e) {
            LOGGER.error("Cannot get native window handle", e);
        }
        return Optional.empty();
    }

    public static String showDirectoryDialog(JFrame frame, String title, String path)
            throws DesktopUtil.FileDialogDllException {
        if (SystemUtils.IS_OS_WINDOWS) {
            if (!isInitialized) {
                initializeDLL(getPathToNativeDLL());
            }

            final MemorySegment result;
            try (Arena callArena = Arena.ofConfined()) {
                final MemorySegment nativeTitle = callArena.allocateFrom(title);
                // validatePath replaces a null or missing path with user.home, and a file with its
                // parent folder, before the copy to native memory.
                final MemorySegment nativePath = callArena.allocateFrom(validatePath(path));
                try {
                    // The Optional is unboxed to the primitive long declared as JAVA_LONG, with 0
                    // passed as owner when no handle was found.
                    result = (MemorySegment) chooseDirectoryNativeFunctionHandle.invoke((long) getNativeHandle(frame).orElse(0L),
                            nativeTitle,
                            nativePath);
                } catch (Throwable t) {
                    throw new DesktopUtil.FileDialogDllException("Exception when calling native function chooseNativeDirectory", t);
                }
            }
            // A NULL pointer leads to the final return null. Otherwise the text is copied into a
            // Java string before freeString releases the native buffer, since reading it after
            // freeing would touch released memory.
            if (!MemorySegment.NULL.equals(result)) {
                final String selectedPath = result.getString(NO_OFFSET);
                try {
                    freeStringHandle.invoke(result);
                } catch (Throwable t) {
                    throw new DesktopUtil.FileDialogDllException("Exception when calling native function freeString", t);
                }
                return selectedPath;
            }
        } else {
            // DesktopUtil only calls this on Windows, so this branch is reached only by other
            // callers.
            throw new DesktopUtil.FileDialogDllException("File dialog only supported on windows, but OS is NOT windows");
        }
        return null;
    }

    private static String validatePath(String path) {
        final File fpath;
        // The assignment inside the condition runs only for a non-null path, so fpath is always
        // set on the code below.
        if (path == null || !(fpath = new File(path)).exists()) {
            return System.getProperty("user.home");
        }

        // An existing file yields its parent folder, for example C:\a\b.txt becomes C:\a. An
        // existing directory yields its absolute path.
        return !fpath.isDirectory() ? fpath.getParentFile().getAbsolutePath() : fpath.getAbsolutePath();
    }
}
