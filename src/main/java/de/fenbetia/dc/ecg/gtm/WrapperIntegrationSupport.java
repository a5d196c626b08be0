/*
 * Extracts a native wrapper library from classpath resources into a fresh per-run temp directory
 * and loads it. It then turns the JSON text returned by each native call into domain objects,
 * throwing CommunicationException when the wrapper reports an error. initWrapperIntegration must
 * run first: it removes stale run directories, loads libusb on macOS, extracts the wrapper,
 * installs the SymbolLookup into CommLibWrapperIntegration, calls version() as a health check and
 * registers the log callback. Operation methods then call the bridge and pass the returned segment
 * through readObject or checkResult. Values sent to native code are allocated in the bridge's
 * library arena, and the volatile flags are shared across threads.
 */
package de.fenbetia.dc.ecg.gtm;

import de.fenbetia.dc.commons.api.exception.CommunicationException;
import de.fenbetia.dc.commons.api.exception.CommunicationException.ERROR;
import de.fenbetia.dc.commons.internal.PlatformSupport;
import de.fenbetia.dc.commons.tools.LoggerFactory;
import de.fenbetia.dc.ecg.gtm.domain.BoolOperationResult;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecorder;
import de.fenbetia.dc.ecg.gtm.domain.ECGRecording;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdatePossibleResult;
import de.fenbetia.dc.ecg.gtm.domain.FwUpdateResult;
import de.fenbetia.dc.ecg.gtm.domain.OperationResult;
import de.fenbetia.dc.ecg.gtm.domain.StringOperationResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Loads
 * the native {@code CommLibWrapper} binary, wires up
 * {@link SymbolLookup} and owns all JSON serialization used when
 * passing/getting complex structures to the wrapper.
 *
 * <p>
 * {@link #initWrapperIntegration(PlatformSupport.Platform, Path)} loads the
 * library; the instance is accessed through {@link #get()} to run
 * native operations.
 *
 * <h2>Lifecycle</h2>
 *
 * <pre>
 * WrapperIntegrationSupport wrapper = WrapperIntegrationSupport.get();
 * wrapper.initWrapperIntegration(platform, tmpDir);
 * - operations
 * wrapper.shutdown();
 * </pre>
 *
 *
 * <h2>Threading</h2>
 *
 * <p>
 * Native {@link MemorySegment} allocation goes through the
 * {@link NativeCommLibBridge#getLibraryArena()} {@link java.lang.foreign.Arena}.
 */
public class WrapperIntegrationSupport {
	private static final Logger LOGGER = LoggerFactory.getLogger(WrapperIntegrationSupport.class);

	/** Basename of the macOS libusb shipped next to the wrapper. */
	public static final String USB_LIB_NAME = "usb-1.0";
	/** Classpath location of the macOS libusb library. */
	public static final String NATIVES_GTM_MAC_ALL = "/natives/gtm/mac-all/";

	/**
	 * One mapper serves every JSON write in segmentForString(Object) and every parse in
	 * readObject.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * The volatile fields let values set by one thread be seen by another without locking;
	 * libWrapperName and nativesResourcePath are only read during initWrapperIntegration and the
	 * run-directory helpers.
	 */
	private volatile String libWrapperName = "CommLibWrapper";
	private volatile String nativesResourcePath = "/natives/gtm/";
	/**
	 * Becomes true only after version() succeeded in initWrapperIntegration, and false again in
	 * shutdown.
	 */
	private volatile boolean libraryLoaded;
	/**
	 * Returned unchanged by repeated initWrapperIntegration calls while the library counts as
	 * loaded.
	 */
	private volatile String loadedVersion = "";

	/**
	 * Every native call and every arena allocation in this class goes through this bridge.
	 */
	private final NativeCommLibBridge nativeBridge;

	/** Lock-free thread-safe holder — avoids synchronization on every get(). */
	private static class Holder{
		/**
		 * Created by the JVM's class initialisation on the first get() call, which runs once and
		 * is visible to all threads.
		 */
		private static final WrapperIntegrationSupport INSTANCE = Boolean.getBoolean(PlatformSupport.SIMULATOR_PROPERTY)
				? new SimulatedWrapperIntegrationSupport() : new WrapperIntegrationSupport();
	}

	private WrapperIntegrationSupport() {
		// Only the singleton path uses the default bridge.
		this.nativeBridge = new DefaultNativeCommLibBridge();
	}

	/**
	 * Builds a separate instance around the given bridge; get() never returns it, so it shares no
	 * state with the singleton.
	 */
	WrapperIntegrationSupport(final NativeCommLibBridge nativeBridge) {
		this.nativeBridge = nativeBridge;
	}

	public static WrapperIntegrationSupport get() {
		return Holder.INSTANCE;
	}

	/** Sets wrapper library name (without prefix/extension). Default: {@code CommLibWrapper}. */
	public WrapperIntegrationSupport libWrapperName(final String libWrapperName) {
		// Takes effect at the next load, and it also changes the prefix cleanupOldTempFolders
		// matches. Folders created under the old name are then no longer removed.
		this.libWrapperName = libWrapperName;
		return this;
	}

	/** Sets classpath sub-path where GTM native binaries live. Default: {@code /natives/gtm/}. */
	public WrapperIntegrationSupport nativesResourcePath(final String nativesResourcePath) {
		this.nativesResourcePath = nativesResourcePath;
		return this;
	}

	public boolean libraryLoaded() {
		return libraryLoaded;
	}

	/** Sets the loaded state. */
	public void setLibraryLoaded(final boolean libraryLoaded) {
		// Setting this to true without loading makes initWrapperIntegration return loadedVersion
		// at once without loading anything.
		this.libraryLoaded = libraryLoaded;
	}

	void setLoadedVersion(final String loadedVersion) {
		this.loadedVersion = loadedVersion;
	}

	/**
	 * Deserialises a JSON {@link MemorySegment} result and throws {@link CommunicationException} if the wrapper reported an
	 * exception.
	 */
	<T extends OperationResult> T checkResult(final MemorySegment segment, final Class<T> resultType) {
		// readObject already throws CommunicationException for a null pointer or unparseable JSON,
		// so hasException is only reached with a parsed result.
		final T result = readObject(segment, resultType);
		if (result.hasException()) {
			LOGGER.error("Native operation failed for {}: {} - {}", resultType.getSimpleName(), result.getExceptionType(), result.getExceptionMessage());
			// The message joins the wrapper's exception type and message with ": ", and the error
			// is logged before it is thrown.
			throw new CommunicationException(ERROR.COMMUNICATION_GENERAL_ERROR,
                                             result.getExceptionType() + ": " + result.getExceptionMessage());
		}
		return result;
	}

	/** Checks for an exception on a void-returning wrapper call. */
	void checkVoidResult(final MemorySegment segment) {
		// Parses into the base OperationResult, so only the exception fields are examined and any
		// payload is dropped.
		checkResult(segment, OperationResult.class);
	}

	/** Opens a connection to any available device. */
	public boolean openConnection() {
		LOGGER.debug("Native openConnection() invoked.");
		// A false result is a normal answer from the wrapper, not an error; only a reported
		// exception throws.
		final BoolOperationResult result = checkResult(nativeBridge.openConnection(), BoolOperationResult.class);
		LOGGER.debug("Native openConnection() returned: {}.", result.isResult());
		return result.isResult();
	}

	/** Opens a connection to the given recorder. */
	public boolean openSpecificConnection(final MemorySegment recorder) {
		LOGGER.debug("Native openSpecificConnection() invoked.");
		final BoolOperationResult result = checkResult(nativeBridge.openSpecificConnection(recorder), BoolOperationResult.class);
		LOGGER.debug("Native openSpecificConnection() returned: {}.", result.isResult());
		return result.isResult();
	}

	/** Downloads and converts a measurement to EDF. */
	public ECGRecording readMeasurementsAndConvert(final MemorySegment targetBaseFile,
												   final MemorySegment patientData,
												   final MemorySegment referenceToken) {
		LOGGER.debug("Native downloadRecordingAndConvert() invoked.");
		// Three exception sources are checked in order: the top-level result, then the recording
		// part, then the EDF conversion part. The first one found is thrown, and unlike
		// checkResult nothing is logged at error level.
		final ECGRecording recording = readObject(nativeBridge.downloadRecordingAndConvert(targetBaseFile, patientData, referenceToken), ECGRecording.class);
		LOGGER.debug("Native downloadRecordingAndConvert() returned.");
		if(recording.hasException()){
			throw new CommunicationException(ERROR.COMMUNICATION_GENERAL_ERROR,
                                             recording.getExceptionType() + ": " + recording.getExceptionMessage());
		}
		// A missing recording or conversion part is skipped instead of causing a
		// NullPointerException.
		if(recording.getRecording() != null && recording.getRecording().hasException()){
			throw new CommunicationException(ERROR.COMMUNICATION_GENERAL_ERROR,
                                             recording.getRecording().getExceptionType() + ": " + recording.getRecording().getExceptionMessage());
		}
		if( recording.getEdfConversion() != null && recording.getEdfConversion().hasException()){
			throw new CommunicationException(ERROR.COMMUNICATION_GENERAL_ERROR,
                                             recording.getEdfConversion().getExceptionType() + ": " + recording.getEdfConversion().getExceptionMessage());
		}
		return recording;
	}

	/** Clears the measurement memory. Expects an open connection. */
	public boolean clearRecorder() {
		LOGGER.debug("Native clearRecorder() invoked.");
		final BoolOperationResult result = checkResult(nativeBridge.clearRecorder(), BoolOperationResult.class);
		LOGGER.debug("Native clearRecorder() returned: {}.", result.isResult());
		return result.isResult();
	}

	/** Starts or stops recording. Expects an open connection. */
	public void startOrStopRecording() {
		// The wrapper answers with an exception-only result, so nothing is returned.
		checkVoidResult(nativeBridge.startOrStopRecording());
	}

	/**
	 * Configures the recorder with the given native configuration segment.
	 *
	 * @param configuration native configuration segment
	 * @return {@code true} if the wrapper applied the configuration, {@code false} otherwise
	 */
	public boolean prepareDevice(final MemorySegment configuration) {
		// Unlike the other boolean operations, this one writes no debug log.
		final BoolOperationResult result = checkResult(nativeBridge.prepareDevice(configuration), BoolOperationResult.class);
		return result.isResult();
	}

	/** Closes the current connection. */
	public void closeConnection() {
		LOGGER.debug("Native closeConnection() invoked.");
		checkVoidResult(nativeBridge.closeConnection());
		LOGGER.debug("Native closeConnection() returned.");
	}

	/** Issues a beep on the recorder. */
	public void beep() {
		checkVoidResult(nativeBridge.sendBeep());
	}

	/** Returns the attached recorder's identification data. */
	public ECGRecorder getRecorderData() {
		final StringOperationResult res = checkResult(nativeBridge.getRecorderData(), StringOperationResult.class);
		// Decodes in two stages: the wrapper's JSON envelope carries a string, and that string is
		// itself parsed as the JSON form of ECGRecorder.
		return readObject(res.getResult(), ECGRecorder.class);
	}

	/** Checks whether a firmware update is possible for the given binary and optional last critical update. */
	public FwUpdatePossibleResult fwUpdatePossible(final String pathToBinary, final String lastCriticalUpdate) {
		// Both arguments have static type String, so the String overload sends raw text instead of
		// JSON. A null lastCriticalUpdate becomes a NULL pointer rather than an allocated string.
		return checkResult(nativeBridge.fwUpdatePossible(segmentForString(pathToBinary),
				lastCriticalUpdate == null ? MemorySegment.NULL : segmentForString(lastCriticalUpdate)), FwUpdatePossibleResult.class);
	}

	/**
	 * Runs a firmware update using the given binary.
	 *
	 * <p>
	 * Blocks the calling thread for the duration of the update.
	 */
	public FwUpdateResult fwUpdate(final String pathToBinary) {
		LOGGER.debug("Native fwUpdate() invoked.");
		final FwUpdateResult result = checkResult(nativeBridge.fwUpdate(segmentForString(pathToBinary)), FwUpdateResult.class);
		LOGGER.debug("Native fwUpdate() returned.");
		return result;
	}

	/** Scans for connected recorders and returns the raw result string. */
	public String discoverDevices() {
        // Only the wrapper's exception is checked; the result string is handed back unparsed.
        final StringOperationResult result = checkResult(nativeBridge.discoverDevices(), StringOperationResult.class);
        return result.getResult();
	}

	/** Serialises {@code toSerialize} to JSON and copies it into a new segment owned by the library arena. */
	public MemorySegment segmentForString(final Object toSerialize) throws JacksonException {
		// Any object, including a String typed as Object, is first JSON-encoded: a String with
		// text abc arrives in native code as "abc" with the quotes. Each call allocates a new
		// segment.
		return nativeBridge.getLibraryArena().allocateFrom(OBJECT_MAPPER.writeValueAsString(toSerialize));
	}

	/** Allocates a NUL-terminated UTF-8 string in the library arena. */
	public MemorySegment segmentForString(final String s) {
		// The text goes as-is, encoded as UTF-8 with a trailing NUL, into a new segment taken from
		// the library arena.
		return nativeBridge.getLibraryArena().allocateFrom(s);
	}

	/**
	 * Reads a null-terminated UTF-8 string from a native {@link MemorySegment}.
	 *
	 * @throws CommunicationException when the segment is {@code null} or {@link MemorySegment#NULL}. The wrapper returns these
	 * values on communication errors (e.g. disconnected device).
	 */
	public String readString(final MemorySegment segment) {
		// MemorySegment.NULL compares equal to any segment at address zero, so a native null
		// pointer is caught here before it is read.
		if (segment == null || segment.equals(MemorySegment.NULL)) {
			throw new CommunicationException(ERROR.COMMUNICATION_GENERAL_ERROR,
                                             "Native operation returned a null pointer. The device may be disconnected or unresponsive.");
		}
		// Reads bytes from offset 0 up to the first NUL and decodes them as UTF-8.
		return segment.getString(0);
	}


	/**
	 * Loads the GTM native wrapper library and returns its version. On macOS libusb is loaded first
	 * (see {@link #initLibUSB}).
	 *
	 * @throws GTMWrapperLoadingFailedException loading fails
	 */
	public synchronized String initWrapperIntegration(final PlatformSupport.Platform platform, final Path tmpDir)
			throws GTMWrapperLoadingFailedException {
        LOGGER.info("Loading {}.", libWrapperName);
        // The check runs under the method's lock, so two threads cannot both load the library.
        if (libraryLoaded) {
            LOGGER.info("{} already loaded.", libWrapperName);
            return loadedVersion;
        }

        LOGGER.info("Native library temp directory: {}", tmpDir);
        // Runs before createRunDir, so the directory made for this run can never be matched and
        // removed by the cleanup.
        cleanupOldTempFolders(tmpDir);

        // Failure here throws GTMWrapperLoadingFailedException outside the try block, so there is
        // no directory to remove.
        Path runDir = createRunDir(tmpDir);
		Path wrapperLibPath = null;
		Path libUsbPath = null;

		try{
			// 1. Initialize libusb (macOS-specific; no-op on other platforms).
			libUsbPath = initLibUSB(runDir, platform);

			// 2. Extract the wrapper binary.
			// The version() call in step 4 doubles as the health check — if it succeeds
			// the library extracted, loaded and linked correctly.
			final String systemLibName = System.mapLibraryName(libWrapperName);
			// For example, on Linux this gives "/natives/gtm/" plus the platform subfolder plus
			// "/libCommLibWrapper.so", because mapLibraryName adds the platform prefix and
			// extension.
			final String resourceName = nativesResourcePath + platform.getNativeLibrarySubFolder() + '/' + systemLibName;
			// The extracted file keeps the platform-specific name inside the run directory.
			wrapperLibPath = runDir.resolve(systemLibName);

			LOGGER.info("Extracting {}: {} -> {}", libWrapperName, resourceName, wrapperLibPath);

			// A missing resource throws FileNotFoundException, which the first catch reports as
			// "Resource not found.".
			copy(resourceName, wrapperLibPath);
			// 3. Create SymbolLookup for the wrapper library and fallbacks.
			loadSymbolLookup(wrapperLibPath);

			// 4. Invoke version() to read the wrapper's version
			final StringOperationResult versionResult = checkResult(nativeBridge.version(segmentForString(wrapperLibPath.toAbsolutePath().toString())), StringOperationResult.class);
            // The version is written before the volatile flag, so a thread that sees libraryLoaded
            // as true also sees this version.
            loadedVersion = versionResult.getResult();
            setLibraryLoaded(true);
			LOGGER.info("{} loaded. Version: {}", libWrapperName, loadedVersion);

			// 5. Register native log callback. Non-fatal on failure.
			registerNativeLogCallback();

        } catch (FileNotFoundException e) {
            // Removes the partly filled run directory, and libraryLoaded stays false.
            deleteDirectorySilently(runDir);
            throw new GTMWrapperLoadingFailedException("Resource not found.", e);
        } catch (Throwable e) {
			// Catching Throwable also wraps link errors such as UnsatisfiedLinkError from
			// System.load or from the symbol lookup.
			deleteDirectorySilently(runDir);
			throw new GTMWrapperLoadingFailedException("Loading " + this.libWrapperName + " at resource path " + this.nativesResourcePath + " failed.", e);
		}
		return this.loadedVersion;
	}

	/**
	 * Extracts and loads libusb before the wrapper on macOS. No-op on other platforms.
	 */
	Path initLibUSB(final Path runDir, final PlatformSupport.Platform platform) throws IOException {
		// Non-macOS platforms extract nothing, and the null result has no further effect.
		if (platform.getOs() != PlatformSupport.OS.MAC) {
			LOGGER.debug("Running on platform {}. No libusb support needed.", platform.getOs());
			return null;
		}

		LOGGER.info("Initializing libusb support for macOS.");

		// On macOS this maps "usb-1.0" to "libusb-1.0.dylib", so the resource read is
		// "/natives/gtm/mac-all/libusb-1.0.dylib".
		final String usbLibName = System.mapLibraryName(USB_LIB_NAME);
		final String usbResourceName = NATIVES_GTM_MAC_ALL + usbLibName;
		final Path libUsbPath = runDir.resolve(usbLibName);

		LOGGER.info("Extracting libusb: {} -> {}", usbResourceName, libUsbPath);
		copy(usbResourceName, libUsbPath);

        // libusb is loaded into the process before the wrapper's symbol lookup is created.
        loadNativeLibrary(libUsbPath.toAbsolutePath().toString());
		LOGGER.info("libusb loaded from: {}", libUsbPath);
		return libUsbPath;
	}

	/** Creates the symbol lookup for the wrapper library with loader and default-linker fallbacks. */
	void loadSymbolLookup(final Path wrapperLibPath) {
		// The result is stored in a static field of CommLibWrapperIntegration. Symbols are
		// searched first in the wrapper, then in libraries loaded through this class loader, such
		// as libusb via System.load, then in the platform's default libraries. The wrapper stays
		// loaded as long as the library arena is open.
		CommLibWrapperIntegration.SYMBOL_LOOKUP = SymbolLookup.libraryLookup(wrapperLibPath, nativeBridge.getLibraryArena())
                                                              .or(SymbolLookup.loaderLookup()).or(Linker.nativeLinker()
                                                                                                        .defaultLookup());
	}

    /** Loads a native library from an absolute path. */
    void loadNativeLibrary(final String libUsbPath) {
        // System.load requires an absolute path, which is why both callers pass toAbsolutePath().
        System.load(libUsbPath);
    }

    /** Extracts a classpath resource to a locally accessible filesystem path  */
    void copy(final String resourceName, final Path libPath) throws IOException {
        // The leading slash in resourceName makes the lookup start at the classpath root, not at
        // this class's package.
        try (InputStream resourceAsStream = getClass().getResourceAsStream(resourceName)) {
            if (resourceAsStream == null) {
                throw new FileNotFoundException(resourceName);
            } else {
                // REPLACE_EXISTING lets a second extraction into the same run directory overwrite
                // the earlier file.
                Files.copy(resourceAsStream, libPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Deletes a path, logging failures at debug level. */
    void deleteSilently(final Path path) {
        if (path == null) {
            return;
        }
        try {
            // Files.delete fails on a non-empty directory; that failure is only logged like any
            // other.
            Files.delete(path);
        } catch (Exception e) {
            LOGGER.debug("Failed to delete: {}", path, e);
        }
    }

    Path createRunDir(final Path tmpDir) throws GTMWrapperLoadingFailedException {
        try {
            // Also creates tmpDir and any missing parents; an existing directory is not an error.
            Files.createDirectories(tmpDir);

            // Two runs in the same millisecond get the same name, and createDirectories accepts
            // the existing directory, so they share it.
            final Path runDir = tmpDir.resolve(buildRunDirName());
            Files.createDirectories(runDir);
            LOGGER.info("Extraction folder: {}", runDir);
            return runDir;
        } catch (final IOException e) {
            throw new GTMWrapperLoadingFailedException("Failed to create extraction directory in " + tmpDir, e);
        }
    }

    /**
     * Prefix for per-run extraction directories; {@link #cleanupOldTempFolders(Path)} uses it to match stale run dirs.
     */
    String runDirPrefix() {
        // The trailing '-' keeps cleanup from matching names that only begin with the wrapper
        // name, such as the extracted library file itself.
        return libWrapperName + "-";
    }

    String buildRunDirName() {
        // The pattern yields a 17-digit timestamp down to milliseconds.
        final String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
        return runDirPrefix() + timestamp;
    }

    /**
     * Removes stale extraction folders from previous runs.
     *
     * @param tmpDir the temporary directory to scan
     */
    void cleanupOldTempFolders(final Path tmpDir) {
        final String prefix = runDirPrefix();
        LOGGER.info("Cleaning up old temp folders matching '{}*' in: {}", prefix, tmpDir);
        // Any failure while listing is logged at debug level and ignored, so loading goes on.
        try (var stream = Files.newDirectoryStream(tmpDir)) {
            for (final var entry : stream) {
                // Only directories are removed; plain files with the prefix are left alone.
                if (Files.isDirectory(entry) && entry.getFileName().toString().startsWith(prefix)) {
                    deleteDirectorySilently(entry);
                }
            }
        } catch (final Exception e) {
            LOGGER.debug("Failed to clean up temp directories in: {}", tmpDir, e);
        }
    }

    void deleteDirectorySilently(final Path dir) {
        // Deletes only the direct entries of the directory and then the directory itself. A
        // non-empty subdirectory fails to delete, and so does its parent, with both failures only
        // logged.
        try (var stream = Files.newDirectoryStream(dir)) {
            for (final Path f : stream) {
                deleteSilently(f);
            }
        } catch (final Exception e) {
            LOGGER.debug("Failed to list files in {}: {}", dir, e);
            // If the listing fails, the directory itself is left in place.
            return;
        }
        deleteSilently(dir);
    }


    /**
     * Deserialises a native JSON {@link MemorySegment} into {@code clazz}.
     *
     * @throws CommunicationException if the segment is null or the JSON cannot be parsed
     */
    public <T> T readObject(final MemorySegment segment, final Class<T> clazz) {
        final String s = readString(segment);
        // Logs the raw JSON at debug level before parsing, which helps trace wrapper responses.
        LOGGER.debug("Native call returned {}: {}", clazz.getSimpleName(), s);
        return readObject(s, clazz);
    }

    /**
     * Deserialises {@code s} into {@code clazz} as JSON.
     *
     * @throws CommunicationException if the JSON cannot be parsed
     */
    public <T> T readObject(final String s, final Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(s, clazz);
        } catch (final JacksonException e) {
            LOGGER.error("Failed to parse native response. JSON: {}", s, e);
            // The parse exception is only logged; the thrown CommunicationException carries a
            // fixed message and no cause.
            throw new CommunicationException(ERROR.COMMUNICATION_INVALID_RESPONSE_DATA, "Unparseable JSON response.");
        }
    }

    /**
     * Registers the native log callback. Non-fatal when registration fails; the failure is logged.
     */
    void registerNativeLogCallback() {
        try {
            NativeLogBridge.register(nativeBridge, this);
        } catch (final Exception | LinkageError e) {
            LOGGER.error("Failed to register native log callback. Native logging disabled.", e);
        }
    }

    /**
     * Closes the connection to the recorder and marks the library as not loaded. A later call to
     * {@link #initWrapperIntegration} loads it again.
     */
    public synchronized void shutdown() {
        if (!libraryLoaded) {
            LOGGER.debug("Wrapper not loaded — nothing to shut down.");
            return;
        }
        LOGGER.info("Shutting down native wrapper integration.");
        try {
            // A failed close is logged as a warning and swallowed, so the flag below is still
            // cleared.
            closeConnection();
        } catch (final RuntimeException e) {
            LOGGER.warn("Close connection during shutdown: {}", e.getMessage());
        }
        // The library arena and the run directory are left as they are. A later
        // initWrapperIntegration extracts into a new run directory and first removes the stale one
        // through cleanup.
        libraryLoaded = false;
        LOGGER.info("Native wrapper integration shut down.");
    }

    /**
     * A checked exception, so callers of initWrapperIntegration must handle failed loading
     * explicitly.
     */
    public static class GTMWrapperLoadingFailedException extends Exception{
        public GTMWrapperLoadingFailedException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

}
