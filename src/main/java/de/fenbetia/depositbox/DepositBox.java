/*
 * Keeps an in-memory map of versioned objects that mirrors a directory tree. Each direct
 * subdirectory of root is one object, and its files are named OWNER.N, where N is the version.
 * initialize checks or creates the properties file, registers the watcher callbacks and scans
 * every object directory. writeObject writes the next version file and rescans that directory, and
 * watcher events rescan the directory they touch. A rescan picks the highest version, using
 * conflictResolution on ties, and validates the checksum, owner and version. It then converts the
 * data with converter, updates rawData and tells eventObserver according to shouldNotify. Blob
 * methods keep binary files in a hidden .blobs subdirectory of each object.
 */
package de.fenbetia.depositbox;

import de.fenbetia.commons.io.watcher.DirectoryWatcher;
import de.fenbetia.commons.io.watcher.PollingDirectoryWatcher;
import de.fenbetia.desktopclient.core.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Stores values of type T whose modelVersion() is recorded in every deposit file and compared
 * before writing. Most public methods are synchronized on the instance. The watcher callbacks and
 * removeObject are not synchronized, so they can reach rawData without that lock.
 */
public class DepositBox<T extends DepositableObject> {
    /**
     * Pairs the deposit item as parsed from disk with the value the converter produced from it.
     * Later writes compare against the stored JSON, and observers receive both parts.
     */
    private record DepositItemWrapper<T>(DepositItem item, T data) {}

    /**
     * Records which caller started a directory read. isStaleScan and shouldNotify branch on it:
     * INITIAL always notifies, SELF_WRITE suppresses notices for this owner's own writes, and
     * WATCHER_DELETE is the only trigger allowed to lower a version.
     */
    private enum ReadTrigger { INITIAL, SELF_WRITE, WATCHER_UPDATE, WATCHER_DELETE }

    private static final Logger LOGGER = LoggerFactory.getLogger(DepositBox.class);

    /**
     * Lives directly in root and holds the format version and the uuid of the box.
     */
    private static final String DEPOSITBOX_PROPERTIES_FILE = "depositbox.properties";
    private static final String VERSION_PROPERTY_NAME = "version";
    private static final String UUID_PROPERTY_NAME = "uuid";

    /**
     * Algorithm for the md checksum
     */
    public static final String CHECKSUM_ALGORITHM = "SHA-256";
    
    /**
     * Default owner-id pattern allowed to read from the depositbox
     */
    public static final Pattern ANY_OWNER_ID = Pattern.compile("[^.].*");
    
    /**
     * Pattern that matches object files inside depositbox object directories: {@code OWNER.N}.
     */
    private static final Pattern DEPOSIT_FILE = Pattern.compile("(.*)\\.(0|[1-9][0-9]{0,8})", Pattern.DOTALL);

    /**
     * The only format version initialize accepts. A smaller stored value raises an IOException,
     * and a larger one raises NewerVersionDetectedException.
     */
    private static final int VERSION_PROPERTY_VALUE = 1;

    private final ObjectMapper om;

    /**
     * Every direct subdirectory of root is treated as one object. The subdirectory name is the
     * object id and the key in rawData.
     */
    final Path root;
    final DepositConverter<T> converter;
    final DepositAuditor auditor;
    /**
     * Receives all files that share the highest version and returns the one to use. A null result
     * means the object has no latest file, so it is removed from rawData.
     */
    final Function<List<Path>, Path> conflictResolution;
    /**
     * Created here but started only in initialize, after its consumers are set.
     */
    final DirectoryWatcher directoryWatcher = new PollingDirectoryWatcher();
    final DepositEventObserver<T> eventObserver;
    /**
     * Every file this box writes is named with this prefix, provided the auditor returns it as the
     * owner id. Files carrying it are read even when ownerIdPattern rejects it.
     */
    final String myOwnerId;
    final boolean recoverCorruptFiles;

    /**
     * Pattern of all Files of other owners then myOwnerId, allowed to read from the depositbox
     */
    final Pattern ownerIdPattern;

    final FileUtils fileUtils = new FileUtils();

    /**
     * Maps object id to the last accepted item. The map is synchronized because watcher callbacks
     * update it without taking the instance lock.
     */
    Map<String, DepositItemWrapper<T>> rawData = Collections.synchronizedMap(new HashMap<>());

    /**
     * Filled in initialize, either from the existing file or with fresh values. getUuid reads it.
     */
    final Properties properties = new Properties();

    // Orders object files by their numerical version extension; files without one count as version 0
    Comparator<Path> objectFileComparator = Comparator.comparing(p -> {
        try {
            // Parses the digits after the last dot, so "alice.12" yields 12. A name without a dot,
            // or with a non-numeric tail, throws and sorts as 0.
            return extractExtension(p);
        } catch (NumberFormatException e) {
            return 0;
        }
    });

    /**
     * Constructor
     * <br>
     *
     * @param root                 Path of the depositbox
     * @param myOwnerId            OwnerId
     * @param om                   Jackson objectMapper for writing json
     * @param converter            converter for a certain class
     * @param conflictResolution   conflict resolution function, e.g. write all files to a conflict dir, or keep the last file and delete the other, or .....
     * @param auditor              auditor: when a new object file is created, it can be automatically enriched with meta data like the user name etc.
     * @param eventObserver        class that can react to events happened in the depositbox during run time
     */
    public DepositBox(Path root, String myOwnerId, ObjectMapper om, DepositConverter<T> converter, Function<List<Path>, Path> conflictResolution, DepositAuditor auditor, DepositEventObserver<T> eventObserver) {
        // Disables corrupt-file recovery; the remaining defaults come from the next constructor.
        this(root, myOwnerId, om, converter, conflictResolution, auditor, eventObserver, false);
    }

    /**
     * Constructor
     * <br>
     *
     * @param root                 Path of the depositbox
     * @param myOwnerId            OwnerId
     * @param om                   Jackson objectMapper for writing json
     * @param converter            converter for a certain class
     * @param conflictResolution   conflict resolution function, e.g. write all files to a conflict dir, or keep the last file and delete the other, or .....
     * @param auditor              auditor: when a new object file is created, it can be automatically enriched with meta data like the user name etc.
     * @param eventObserver        class that can react to events happened in the depositbox during run time
     * @param recoverCorruptFiles  if {@code true}, a corrupt (unparseable) deposit file triggers a recovery
     *                             that falls back to the next older valid version of the object
     */
    public DepositBox(Path root, String myOwnerId, ObjectMapper om, DepositConverter<T> converter, Function<List<Path>, Path> conflictResolution, DepositAuditor auditor, DepositEventObserver<T> eventObserver, boolean recoverCorruptFiles) {
        // Reads files of any owner whose id does not start with a dot.
        this(root, myOwnerId, om, converter, conflictResolution, auditor, eventObserver, recoverCorruptFiles, ANY_OWNER_ID);
    }

    /**
     * Constructor
     * <br>
     *
     * @param root                 Path of the depositbox
     * @param myOwnerId            OwnerId
     * @param om                   Jackson objectMapper for writing json
     * @param converter            converter for a certain class
     * @param conflictResolution   conflict resolution function, e.g. write all files to a conflict dir, or keep the last file and delete the other, or .....
     * @param auditor              auditor: when a new object file is created, it can be automatically enriched with meta data like the user name etc.
     * @param eventObserver        class that can react to events happened in the depositbox during run time
     * @param recoverCorruptFiles  if {@code true}, a corrupt (unparseable) deposit file triggers a recovery
     *                             that falls back to the next older valid version of the object
     * @param ownerIdPattern       pattern of allowed owners other than myOwnerId whose files are read from the depositbox
     */
    public DepositBox(Path root, String myOwnerId, ObjectMapper om, DepositConverter<T> converter, Function<List<Path>, Path> conflictResolution, DepositAuditor auditor, DepositEventObserver<T> eventObserver, boolean recoverCorruptFiles, Pattern ownerIdPattern) {
        // Only stores the arguments. No disk access and no watching happens until initialize is
        // called.
        this.root = root;
        this.myOwnerId = myOwnerId;
        this.om = om;
        this.converter = converter;
        this.auditor = auditor;
        this.conflictResolution = conflictResolution;
        this.eventObserver = eventObserver;
        this.recoverCorruptFiles = recoverCorruptFiles;
        this.ownerIdPattern = ownerIdPattern;
    }

    /**
     * Initialize the deposit box at its root path.
     * Must be called once, before using the depositbox
     *
     * @throws IOException if an IO error occurs
     */
    public synchronized void initialize() throws IOException {
        // Root must be a directory or absent. An existing regular file at that path fails before
        // any directory is created.
        if (Files.exists(root) && !Files.isDirectory(root)) {
            throw new IOException(String.format("%s is a an existing file, not a directory", root));
        }

        fileUtils.createDirectories(root);

        final var propertiesPath = getPropertiesPath();
        // An existing properties file means an existing box. Its version must equal
        // VERSION_PROPERTY_VALUE exactly.
        if (Files.exists(propertiesPath)) {
            LOGGER.info("Reading {}", propertiesPath);
            try (var fis = new FileInputStream(propertiesPath.toFile())) {
                properties.load(fis);
            }
            properties.keySet().forEach(key -> LOGGER.info("DepositBox property {}={}", key, properties.get(key)));

            // If the version entry is missing, Integer.parseInt receives null and throws
            // NumberFormatException, which leaves initialize unchecked.
            int version = Integer.parseInt((String) properties.get(VERSION_PROPERTY_NAME));
            if (version < VERSION_PROPERTY_VALUE) {
                throw new IOException(String.format("DepositBox: Version %d found, version %d expected, but no migrations available", version, VERSION_PROPERTY_VALUE));
            } else if (version > VERSION_PROPERTY_VALUE) {
                throw new NewerVersionDetectedException(version, VERSION_PROPERTY_VALUE);
            }

        } else {
            LOGGER.info("Creating new depositbox at {}, writing properties file {}", root, propertiesPath);
            // A new box gets the current version and a random uuid. The values are stored once, so
            // later runs load the same uuid.
            properties.put(VERSION_PROPERTY_NAME, String.valueOf(VERSION_PROPERTY_VALUE));
            properties.put(UUID_PROPERTY_NAME, UUID.randomUUID().toString());
            try (var fos = new FileOutputStream(propertiesPath.toFile())) {
                // The properties comment argument is just the file name and is written as the
                // header line.
                properties.store(fos, DEPOSITBOX_PROPERTIES_FILE);
            }
        }

        // All consumers are set before startWatching so that the watcher has them from its first
        // event.
        directoryWatcher.setDirectoryCreatedConsumer(this::onDirectoryCreated);
        directoryWatcher.setDirectoryDeletedConsumer(this::onDirectoryDeleted);
        directoryWatcher.setFileCreatedConsumer(this::onFileCreatedOrModified);
        directoryWatcher.setFileDeletedConsumer(this::onFileDeleted);
        directoryWatcher.setFileModifiedConsumer(this::onFileCreatedOrModified);

        directoryWatcher.startWatching(root);

        // The depth-1 walk also yields root itself, which is filtered out. Every other
        // subdirectory is read as an object. One that holds only subdirectories, such as
        // _quarantine, produces an empty file list and therefore no entry.
        try (var entries = Files.walk(root, 1)) {
            for (Path path : entries.filter(entry -> Files.isDirectory(entry)).filter(p -> !p.equals(root)).toList()) {
                readDirectory(path, ReadTrigger.INITIAL);
            }
        }
    }

    private Path getPropertiesPath() {
        return root.resolve(DEPOSITBOX_PROPERTIES_FILE);
    }

    /**
     * @return the uuid of this depositbox
     */
    public String getUuid() {
        // Returns null until initialize has run.
        return properties.getProperty(UUID_PROPERTY_NAME);
    }

    /**
     * Signal when a deposits is written by some owner
     *
     * @param p modified file
     */
    public void onFileCreatedOrModified(Path p) {
        LOGGER.debug("File created/modified: {}", p);
        // The whole directory is re-read rather than just this file, because the latest version
        // depends on all files in it.
        readAffectedDirectory(p, ReadTrigger.WATCHER_UPDATE);
    }

    /**
     * Signal when a deposit file is deleted
     *
     * @param p deleted file
     */
    public void onFileDeleted(Path p) {
        LOGGER.debug("File deleted: {}", p);
        readAffectedDirectory(p, ReadTrigger.WATCHER_DELETE);
    }

    /**
     * Handles only files whose parent sits directly under root. For a blob file, the parent is
     * .blobs, whose parent is the object directory, so it is ignored. For depositbox.properties,
     * the parent is root itself, whose parent is not root, so it is ignored too. If the object
     * directory is already gone, nothing is read here; onDirectoryDeleted removes the entry
     * instead.
     */
    private void readAffectedDirectory(Path p, ReadTrigger trigger) {
        // Ignore directories such as backup directories
        Path affectedDirectory = p.getParent();
        if (root.equals(affectedDirectory.getParent()) && Files.isDirectory(affectedDirectory)) {
            try {
                readDirectory(affectedDirectory, trigger);
            } catch (NewerVersionDetectedException e) {
                LOGGER.error("Newer version detected at runtime: {}", e.getMessage());
                eventObserver.onNewerVersionDetected(e);
            } catch (IOException e) {
                LOGGER.error("Error reading {} after file event: {}", affectedDirectory, e.getMessage());
            }
        }
    }

    /**
     * Signal when a new object was created on disk by someone else
     *
     * @param p object path
     */
    public void onDirectoryCreated(Path p) {
        LOGGER.debug("Directory created: {}", p);
        // Ignore directories such as backup directories
        if (root.equals(p.getParent())) {
            try {
                // Read the directory to add the contained deposit items to the rawData map
                readDirectory(p, ReadTrigger.WATCHER_UPDATE);
            } catch (NewerVersionDetectedException e) {
                LOGGER.error("Newer version detected at runtime: {}", e.getMessage());
                eventObserver.onNewerVersionDetected(e);
            } catch (IOException e) {
                LOGGER.error("Error reading {} when directory created: {}", p, e.getMessage());
            }
        }
    }

    /**
     * Signal when an object is deleted on disk by someone else
     *
     * @param p object paths
     */
    public void onDirectoryDeleted(Path p) {
        LOGGER.debug("Directory deleted: {}", p);
        // Ignore directories such as backup directories
        if (root.equals(p.getParent())) {
            // The entry is removed without touching the disk. The observer hears about it only if
            // the object was in the map, so removeObject's own deletion causes no second notice.
            String objectDirName = p.getFileName().toString();
            DepositItemWrapper<T> removedItem = rawData.remove(objectDirName);
            if (removedItem != null) {
                eventObserver.onRemoveObject(removedItem.item(), removedItem.data());
            }
        }
    }

    /**
     * Used with JsonNode.equals(Comparator, JsonNode), so Jackson consults compareAsStored instead
     * of relying on plain node equality alone.
     */
    private final Comparator<JsonNode> storedRepresentationComparator = this::compareAsStored;

    /**
     * True when the stored object still holds the candidate value. Primary check is the
     * comparator on the stored representation; fallback compares the stored node with the
     * candidate after a serialization round trip.
     */
    private boolean storedDataUnchanged(JsonNode onDisk, JsonNode candidate) {
        // The first test compares the stored tree with the candidate through the comparator. The
        // second serializes the candidate and reparses it, so nodes that only match after a write
        // and read, such as embedded POJO nodes, are compared as they would be read back from a
        // file.
        return onDisk.equals(storedRepresentationComparator, candidate)
                || onDisk.equals(om.readTree(om.writeValueAsBytes(candidate)));
    }

    /**
     * Compare two JsonNodes: first with Jackson's built-in equality, then by their serialized
     * JSON representation. Returns 0 when equal, 1 otherwise.
     */
    private int compareAsStored(JsonNode a, JsonNode b) {
        // Plain equality is tried first because it is cheaper than serializing.
        if (a.equals(b)) {
            return 0;
        }
        // An IntNode 1 and a LongNode 1 fail equals because their classes differ, but both
        // serialize to "1" and so count as equal. A DoubleNode 1.0 serializes to "1.0" and stays
        // different. Callers only check for zero, so 1 simply means different and is not an
        // ordering.
        return om.writeValueAsString(a).equals(om.writeValueAsString(b)) ? 0 : 1;
    }
    
    /**
     * Blobs are stored next to the deposit files in a hidden directory that directory scans
     * ignore (see {@link #isObjectFile(Path)}).
     */
    public static final String BLOBS_SUBDIR = ".blobs";

    /**
     * Get the blob directory for an object.
     * Creates the directory if it doesn't exist.
     *
     * @param objectId the object id
     * @return the path of the blob directory
     * @throws IOException if the directory cannot be created
     */
    public synchronized Path getBlobDir(String objectId) throws IOException {
        // Unlike writeBlob, this does not require the object directory to exist first; it creates
        // the directory path through fileUtils.
        final Path blobDir = root.resolve(objectId).resolve(BLOBS_SUBDIR);
        fileUtils.createDirectories(blobDir);
        return blobDir;
    }
    
    /**
     * Write a blob file for an object.
     * <p>
     * If an object directory doesn't exist, a {@link NoSuchFileException} is thrown.
     * </p>
     * <p>
     * If the blob file already exists, it is overwritten.
     * </p>
     *
     * @param objectId the object id
     * @param fileName the blob file name
     * @param blob     the blob content
     * @return the path of the written blob file
     * @throws IOException if the object directory doesn't exist or an error occurs writing the file
     */
    public synchronized Path writeBlob(String objectId, String fileName, byte[] blob) throws IOException {
        Path objectDir = root.resolve(objectId);
        // Blobs may only be added to an object whose directory already exists.
        if (Files.notExists(objectDir)) {
            throw new NoSuchFileException(String.format("Object directory does not exist: %s", objectId));
        }

        Path blobDir = objectDir.resolve(BLOBS_SUBDIR);
        fileUtils.createDirectories(blobDir);

        Path filePath = blobDir.resolve(fileName);
        
        // The check only adds a log line. Files.write without options creates or truncates the
        // file, so the write replaces it in place rather than through a temporary file.
        if (Files.exists(filePath)) {
            LOGGER.debug("Blob file already exists, overwriting: {}", filePath);
        }
        
        Files.write(filePath, blob);

        return filePath;
    }

    /**
     * Read a blob file from an object.
     *
     * @param objectId the object id
     * @param fileName the blob file name
     * @return the blob content as a byte array
     * @throws IOException if the blob file doesn't exist or an error occurs reading the file
     */
    public synchronized byte[] readBlob(String objectId, String fileName) throws IOException {
        Path filePath = root.resolve(objectId).resolve(BLOBS_SUBDIR).resolve(fileName);
        if (Files.notExists(filePath)) {
            throw new NoSuchFileException(String.format("Blob file does not exist: %s/%s", objectId, fileName));
        }
        // The whole file is loaded into memory.
        return Files.readAllBytes(filePath);
    }

    /**
     * Delete a blob file.
     *
     * @param objectId the object id
     * @param fileName the blob file name
     * @return true if the file was deleted, false if it didn't exist
     * @throws IOException if the blob file doesn't exist
     */
    public synchronized boolean deleteBlob(String objectId, String fileName) throws IOException {
        Path filePath = root.resolve(objectId).resolve(BLOBS_SUBDIR).resolve(fileName);
        // Because of this check, the method only returns false if the file disappears between the
        // check and the delete.
        if (Files.notExists(filePath)) {
            throw new NoSuchFileException(String.format("Blob file does not exist: %s/%s", objectId, fileName));
        }
        return Files.deleteIfExists(filePath);
    }

    /**
     * Delete a blob file if it exists.
     * Unlike {@link #deleteBlob(String, String)}, this method does not throw an exception
     * if the file doesn't exist.
     *
     * @param objectId the object id
     * @param fileName the blob file name
     * @return true if the file was deleted, false if it didn't exist
     * @throws IOException if an I/O error occurs
     */
    public synchronized boolean deleteBlobIfExists(String objectId, String fileName) throws IOException {
        Path filePath = root.resolve(objectId).resolve(BLOBS_SUBDIR).resolve(fileName);
        // Needs no object directory and no blob directory; a missing path just yields false.
        return Files.deleteIfExists(filePath);
    }

    /**
     * Move a blob file to its published name within the same blob directory.
     * An existing blob with the published name is replaced.
     *
     * @param objectId     the object id
     * @param fromBlobName the current blob file name
     * @param toBlobName   the published blob file name
     * @throws NoSuchFileException if the source blob does not exist
     * @throws IOException         if an I/O error occurs during the move
     */
    public synchronized void publishBlob(String objectId, String fromBlobName, String toBlobName) throws IOException {
        Path blobDir = root.resolve(objectId).resolve(BLOBS_SUBDIR);
        Path source = blobDir.resolve(fromBlobName);
        if (Files.notExists(source)) {
            throw new NoSuchFileException(String.format("Blob file does not exist: %s/%s", objectId, fromBlobName));
        }
        Path target = blobDir.resolve(toBlobName);
        // Source and target share one directory, so this is a rename. Any existing target is
        // replaced.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.debug("Published blob for object {}: {} -> {}", objectId, source, target);
    }

    /**
     * List all blob file names for an object.
     *
     * @param objectId the object id
     * @return list of blob file names
     * @throws IOException if an error occurs reading the directory
     */
    public synchronized List<String> listBlobs(String objectId) throws IOException {
        Path blobDir = root.resolve(objectId).resolve(BLOBS_SUBDIR);
        // A missing blob directory gives an empty list and is not created here.
        if (Files.notExists(blobDir)) {
            return List.of();
        }

        try (var files = Files.list(blobDir)) {
            // Only regular files are listed, as bare file names; the returned list is
            // unmodifiable.
            return files
                .filter(entry -> Files.isRegularFile(entry))
                .map(p -> p.getFileName().toString())
                .toList();
        }
    }

    /**
     * Create a blob file by copying from an external source path.
     * <p>
     * Computes a SHA-256 checksum during the copy operation and returns a {@link BlobFileReference}
     * with the blob metadata. The source file remains unchanged.
     * </p>
     *
     * @param objectId the object id
     * @param blobName the blob file name within the object's blob directory
     * @param source   path to the source file
     * @return BlobFileReference containing the checksum, size, and timestamp
     * @throws IOException if the source file or the object directory doesn't exist or an error occurs during copying
     */
    public synchronized BlobFileReference createBlobFromPath(String objectId, String blobName, Path source) throws IOException {
        // The source is checked before the object directory, so a missing source is reported
        // first.
        if (Files.notExists(source)) {
            throw new NoSuchFileException("Source file does not exist: " + source);
        }

        Path objectDir = root.resolve(objectId);
        if (Files.notExists(objectDir)) {
            throw new NoSuchFileException("Object directory does not exist: " + objectId);
        }

        Path blobDir = objectDir.resolve(BLOBS_SUBDIR);
        fileUtils.createDirectories(blobDir);

        Path targetPath = blobDir.resolve(blobName);

        // Copy file and compute checksum
        String checksum = copyFileWithChecksum(source, targetPath);
        // The size comes from the written target, so it describes the same bytes that were hashed.
        long sizeBytes = Files.size(targetPath);

        LOGGER.debug("Created blob from path: objectId={}, blobName={}, size={}, checksum={}",
                objectId, blobName, sizeBytes, checksum);

        // The timestamp is the moment this reference is built, not the modification time of the
        // file.
        return new BlobFileReference(blobName, checksum, sizeBytes, LocalDateTime.now());
    }

    /**
     * Create a blob file from an input stream.
     * <p>
     * Computes a SHA-256 checksum during the write operation and returns a {@link BlobFileReference}
     * with the blob metadata. The input stream is consumed.
     * </p>
     *
     * @param objectId the object id
     * @param blobName the blob file name within the object's blob directory
     * @param source   input stream containing the blob data
     * @return BlobFileReference containing the checksum, size, and timestamp
     * @throws IOException if the object directory doesn't exist or an error occurs during writing
     */
    public synchronized BlobFileReference createBlobFromStream(String objectId, String blobName, InputStream source) throws IOException {
        // No source check is possible for a stream; only the object directory must exist.
        Path objectDir = root.resolve(objectId);
        if (Files.notExists(objectDir)) {
            throw new NoSuchFileException("Object directory does not exist: " + objectId);
        }

        Path blobDir = objectDir.resolve(BLOBS_SUBDIR);
        fileUtils.createDirectories(blobDir);

        Path targetPath = blobDir.resolve(blobName);

        // Write stream and compute checksum
        String checksum = writeStreamWithChecksum(source, targetPath);
        long sizeBytes = Files.size(targetPath);

        LOGGER.debug("Created blob from stream: objectId={}, blobName={}, size={}, checksum={}",
                objectId, blobName, sizeBytes, checksum);

        return new BlobFileReference(blobName, checksum, sizeBytes, LocalDateTime.now());
    }

    /**
     * Resolve the absolute path to a blob file by name.
     *
     * @param objectId the object id
     * @param blobName the blob file name (as stored on disk)
     * @return the absolute path to the blob file
     */
    public Path resolveBlobPath(String objectId, String blobName) {
        // Pure path arithmetic with no lock and no disk access; the file need not exist.
        return root.resolve(objectId).resolve(BLOBS_SUBDIR).resolve(blobName);
    }

    /**
     * Resolve the absolute path to a blob file from a blob file reference.
     * <p>
     * This is a convenience method that extracts the blob file name from the reference
     * and resolves the actual path.
     * </p>
     *
     * @param objectId the object id
     * @param ref      the blob file reference
     * @return the absolute path to the blob file
     */
    public Path resolveBlobPath(String objectId, BlobFileReference ref) {
        return resolveBlobPath(objectId, ref.getBlobName());
    }

    /**
     * Compute metadata for an existing blob file.
     * <p>
     * This method reads an existing blob file and computes its SHA-256 checksum,
     * size, and creates a {@link BlobFileReference}.
     * </p>
     *
     * @param existingBlobPath the path to the existing blob file
     * @return a BlobFileReference containing the file's metadata
     * @throws IOException if the file doesn't exist or an error occurs reading the file
     */
    public synchronized BlobFileReference computeBlobMetadata(Path existingBlobPath) throws IOException {
        if (Files.notExists(existingBlobPath)) {
            throw new NoSuchFileException("Blob file does not exist: " + existingBlobPath);
        }

        // The path may lie anywhere. Only its last name element becomes the blob name.
        String blobName = existingBlobPath.getFileName().toString();
        String checksum = computeChecksum(existingBlobPath);
        long sizeBytes = Files.size(existingBlobPath);

        LOGGER.debug("Computed metadata for existing blob: path={}, blobName={}, size={}, checksum={}",
                existingBlobPath, blobName, sizeBytes, checksum);

        return new BlobFileReference(blobName, checksum, sizeBytes, LocalDateTime.now());
    }

    /**
     * Compute SHA-256 checksum of a file.
     *
     * @param file the file to compute checksum for
     * @return hex-encoded checksum
     * @throws IOException if an error occurs reading the file
     */
    private String computeChecksum(Path file) throws IOException {
        return BlobChecksums.sha256Hex(file);
    }

    /**
     * Copy a file while computing its SHA-256 checksum.
     *
     * @param source the source file path
     * @param target the target file path
     * @return hex-encoded checksum
     * @throws IOException if an error occurs during copying
     */
    private String copyFileWithChecksum(Path source, Path target) throws IOException {
        // The source stream is opened and closed here; writeStreamWithChecksum also closes it.
        try (InputStream is = Files.newInputStream(source)) {
            return writeStreamWithChecksum(is, target);
        }
    }

    /**
     * Write an input stream to a target file while computing its SHA-256 checksum.
     * <p>
     * The data is written to a temporary file in the target directory and then
     * moved into place (atomically where supported), so a partially written blob
     * never appears under its final name. The parent directory must already exist.
     * </p>
     *
     * @param source the input stream to read from
     * @param target the target file path
     * @return hex-encoded checksum
     * @throws IOException if an error occurs during writing
     */
    private String writeStreamWithChecksum(InputStream source, Path target) throws IOException {
        MessageDigest digest = BlobChecksums.newDigest();

        // Stream to a temporary file first
        Path tempFile = Files.createTempFile(target.getParent(), ".blob-", ".tmp");
        try {
            try (DigestInputStream dis = new DigestInputStream(source, digest)) {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file, and Files.copy would otherwise fail on it. Closing the DigestInputStream
                // also closes the source stream.
                Files.copy(dis, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // Atomically move into place
            try {
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where an atomic move is refused, a plain replacing move is used instead.
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // On any failure the temporary file is deleted and the error rethrown. The target is
            // left as it was, either its old content or absent.
            Files.deleteIfExists(tempFile);
            throw e;
        }

        // The digest covers every byte that passed through the stream, so it matches the target's
        // content. HexFormat.of() writes lowercase hex.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Add or update an object in the depositbox.
     * The object version is read from the raw data map.
     * <br>
     * If no object with the specified key exists in the raw data map, a new object file is created on disk.
     * <br>
     * If an object with the specified key already exists in the raw data map, a new version of the object is written
     * with the file extension {@code .newVersion}.
     * <br>
     * If a file with the extension {@code .newVersion} already exists on disk, or the object directory exists
     * although the object is not in the raw data map, the method will throw a {@link DirtyWriteException}.
     * <br>
     * If an object with the specified key exists twice on disk in the form of a new version file (with the
     * same extension {@code .newVersion}), the conflictResolution function supplied at the setup should be used to
     * resolve the conflict whenever the folder is read from disk again.
     *
     * @param objectId The object key
     * @param reason   The reason why the data was changed (e.g. "changed by user", "timed change", ...)
     * @param value    The new data
     * @return the path of the added or updated entry
     * @throws IOException         if an IO error occurs
     * @throws DirtyWriteException conflicting updates on disk
     */
    public synchronized Path writeObject(String objectId, String reason, T value) throws IOException, DirtyWriteException {
        // Read the current version of the object from the raw data map
        DepositItemWrapper<T> existing = rawData.get(objectId);

        // The version comes from memory, not from disk. An object held at version 3 is written as
        // OWNER.4, and a new object gets version 1.
        int currentVersion = Objects.isNull(existing) ? 0 : existing.item().object().version();
        // Write the new version of the object
        int nextVersion = currentVersion + 1;

        // Build the deposit item to write to disk
        JsonNode jsonValue = converter.write(value);
        Path p = root.resolve(objectId);

        // Check if something shall be written anyway (e.g. a user saved a file, possibly without changing anything)
        if (Objects.nonNull(existing)
                && Objects.equals(existing.item().object().modelVersion(), value.modelVersion())
                && storedDataUnchanged(existing.item().data(), jsonValue)) {
            // No change detected -> Don't write a new version of the file
            return p.resolve(existing.item().audit().ownerId() + '.' + currentVersion);
        }

        // The owner id returned by the auditor names the file. createDepositItemFromPath later
        // requires the file name and the metadata to agree on it.
        DepositItem.DepositAuditData auditData = auditor.createAuditData(reason, myOwnerId);
        // The checksum starts as null and is filled in by addChecksum. The simple class name is
        // later passed to converter.read as the type name.
        DepositItem.DepositObjectData objectData = new DepositItem.DepositObjectData(objectId, nextVersion, value.getClass().getSimpleName(), value.modelVersion(), null);

        DepositItem depositItem = new DepositItem(objectData, auditData, jsonValue);
        depositItem = addChecksum(depositItem);
        
        String fileExtension = '.' + String.valueOf(nextVersion);
        
        // An existing object must not already have a file at the next version from any owner. A
        // new object's directory must not exist at all. For example, if bob.4 appeared while this
        // box still holds version 3, the write fails with versions 3 and 4.
        if (Objects.nonNull(existing)) {
            assertNoConflictingVersionFile(objectId, p, currentVersion, nextVersion);
        } else {
            if (Files.exists(p)) {
                throw new DirtyWriteException(String.format("Dirty write when creating object %s: Path %s already exists!", objectId, p), currentVersion, nextVersion);
            }
            // The directory is created only for new objects. Updates write into the existing one.
            fileUtils.createDirectories(p);
        }
        
        Path filePath = p.resolve(auditData.ownerId() + fileExtension);
        // The file is written in place, not through a temporary file.
        Files.write(filePath, om.writeValueAsBytes(depositItem));

        // Read the written file immediately into the raw data map to make the changes available right away
        readDirectory(p, ReadTrigger.SELF_WRITE);

        return filePath;
    }

    /**
     * Detect a dirty write: another writer already created the version file this write is
     * about to take. Fails before writing, so a conflicting write has no side effect in this folder.
     */
    private void assertNoConflictingVersionFile(String objectId, Path objectDir, int currentVersion, int nextVersion) throws IOException, DirtyWriteException {
        Optional<Path> conflictingFile;
        // Only files that pass isObjectFile are considered, so owners rejected by ownerIdPattern
        // cannot cause a conflict. Those files always carry a numeric tail of at most nine digits,
        // so extractExtension cannot throw here.
        try (var files = Files.list(objectDir)) {
            conflictingFile = files
                    .filter(this::isObjectFile)
                    .filter(f -> extractExtension(f) == nextVersion)
                    .findFirst();
        }
        if (conflictingFile.isPresent()) {
            throw new DirtyWriteException(String.format("Dirty write when updating object %s to version %d: File %s already exists!", objectId, nextVersion, conflictingFile.get()), currentVersion, nextVersion);
        }
    }

    /**
     * Remove an object from the deposit box.
     * <br>
     * This deletes all files in the object folder on disk and removes the object from the internal map for
     * new entries.
     *
     * @param objectId The object id
     * @return true if no exceptions where thrown during deletion
     */
    public boolean removeObject(String objectId) {
        Path p = root.resolve(objectId);
        // Deletion errors are collected rather than thrown, so the map entry below is removed even
        // if some files remain.
        List<IOException> exceptions = fileUtils.cleanUpDirectory(p);

        exceptions.forEach(e -> LOGGER.error("Error removing Object", e));

        // The observer is told once here. The later directory-deleted event finds no entry and
        // stays silent.
        DepositItemWrapper<T> removedItem = rawData.remove(objectId);
        if (removedItem != null) {
            eventObserver.onRemoveObject(removedItem.item(), removedItem.data());
        }

        return exceptions.isEmpty();
    }

    /**
     * Stop the directory watcher thread.
     * This method should be called before the deposit box is terminated.
     * This is not a java close method as it can be called repeatedly after {@link #initialize()}.
     *
     * @throws IOException If the directory watcher is not closed correctly
     */
    public void shutdown() throws IOException {
        // rawData is kept as it is, so the getters still answer after shutdown.
        directoryWatcher.stopWatching();
    }

    /**
     * Read a DepositItem from the internal map of all added and read deposit items.
     *
     * @param key The object key identifying the requested deposit item.
     * @return Optional DepositItem if exists in deposit box
     */
    public Optional<DepositItem> getDepositItem(String key) {
        if(!rawData.containsKey(key)) {
            return Optional.empty();
        }
        // Returns the stored item as parsed from the latest accepted file.
        return Optional.ofNullable(rawData.get(key)).map(DepositItemWrapper::item);
    }

    public Optional<T> getData(String key){
        if (!rawData.containsKey(key)) {
            return Optional.empty();
        }
        // Returns the converted value kept next to the item, not a fresh conversion.
        return Optional.ofNullable(rawData.get(key)).map(DepositItemWrapper::data);
    }

    /**
     * List all Deposit Items stored in this Deposit Box.
     *
     * @return Collection fo all DepositItems in this Deposit Box
     */
    public Collection<DepositItem> list() {
        // Stream.toList returns an unmodifiable snapshot of the current items.
        synchronized (rawData) {
            return rawData.values().stream().map(DepositItemWrapper::item).toList();
        }
    }

    /**
     * Get a list of all Object Id keys in this Deposit Box.
     *
     * @return List of all keys of this Deposit Box
     */
    public List<String> listKeys(){
        // The keys are object directory names.
        synchronized (rawData) {
            return rawData.keySet().stream().toList();
        }
    }

    private boolean isObjectFile(Path p) {
        var fileName = p.getFileName();
        // A path without a file name, such as a file system root, is never an object file.
        return fileName != null && isDepositFileName(fileName.toString(), ownerIdPattern, myOwnerId);
    }

    /**
     * An object file in the depositbox is named {@code OWNER.N}. The owner pattern is matched
     * against the part before the version number; the own owner id is always accepted.
     */
    static boolean isDepositFileName(String fileName, Pattern ownerIdPattern, String myOwnerId) {
        // "alice.3" gives owner "alice", which ANY_OWNER_ID accepts. ".hidden.2" gives owner
        // ".hidden", which it rejects unless that is myOwnerId. "alice" and "alice.03" do not
        // match at all.
        var matcher = DEPOSIT_FILE.matcher(fileName);
        if (!matcher.matches()) {
            return false;
        }
        String ownerId = matcher.group(1);
        return ownerIdPattern.matcher(ownerId).matches() || ownerId.equals(myOwnerId);
    }

    private int extractExtension(Path p) throws NumberFormatException {
        String filename = Objects.requireNonNull(p.getFileName(), () -> "Path has no file name: " + p).toString();

        // The position is just after the last dot. lastIndexOf returns -1 when there is no dot, so
        // 0 here means the name has no dot.
        int extensionPos = filename.lastIndexOf('.') + 1;
        if (extensionPos == 0) {
            throw new NumberFormatException("No numerical extension found");
        } else {
            // A trailing dot, as in "alice.", leaves an empty string, and parseInt throws on it.
            return Integer.parseInt(filename.substring(extensionPos));
        }
    }

    private void readDirectory(Path path, ReadTrigger trigger) throws IOException {
        LOGGER.debug("Reading directory {}", path);
        List<Path> filePaths = List.of();

        // Only regular files directly in the directory that match the deposit name are kept. They
        // are sorted by version in descending order, so the first one has the highest version.
        try (var entries = Files.walk(path, 1)) {
            filePaths = entries
                    .filter(entry -> Files.isRegularFile(entry))
                    .filter(this::isObjectFile)
                    .sorted(objectFileComparator.reversed())
                    .toList();
        } catch (NoSuchFileException | AccessDeniedException e) {
            // If the directory vanishes or cannot be read, the list stays empty. The object is
            // then removed from rawData below.
            LOGGER.debug("File was not accessible while traversing directory", e);
        }

        String objectName = path.getFileName().toString();
        handleFilesInObjectDirectory(objectName, filePaths, trigger);
    }

    private void handleFilesInObjectDirectory(String objectName, List<Path> filePaths, ReadTrigger trigger) throws IOException {
        // An empty list or a resolver returning null gives no path, which removes the object.
        LatestPathResult latest = getLatestPath(filePaths);
        Optional<Path> latestPath = latest.path();

        if (latestPath.isPresent()) {
            updateOrAddItem(objectName, filePaths, trigger, latestPath.get(), latest.conflictDetected());
        } else {
            removeItem(objectName);
        }
    }

    private void updateOrAddItem(String objectName, List<Path> filePaths, ReadTrigger trigger, Path latestPath, boolean conflictDetected) throws IOException {
        try {
            // The file is parsed and validated before the map is touched. The previous entry is
            // fetched first so that the staleness check and the notice choice can see it.
            DepositItem readItem = createDepositItemFromPath(latestPath);
            DepositItemWrapper<T> previousItem;
            T value;
            synchronized (rawData) {
                previousItem = rawData.get(objectName);

                // A directory scan observed an older version than the one in memory: the in-memory
                // state is fresher, so the scan result is dropped.
                if (isStaleScan(readItem, previousItem, trigger)) {
                    LOGGER.debug("Ignoring stale scan of {}: version {} is older than in-memory version {}",
                            objectName, readItem.object().version(), previousItem.item().object().version());
                    return;
                }

                // The converter receives the stored type name and model version, with the object
                // directory as the last argument.
                value = converter.read(readItem.data(), readItem.object().typeName(), readItem.object().modelVersion(), latestPath.getParent());
                // The map is updated even when no notice follows.
                rawData.put(objectName, new DepositItemWrapper<>(readItem, value));
            }

            if (shouldNotify(trigger, conflictDetected, previousItem, readItem)) {
                if (Objects.nonNull(previousItem)) {
                    eventObserver.onUpdateObject(readItem, value);
                } else {
                    eventObserver.onAddObject(readItem, value);
                }
            }
        } catch (InvalidMetaDataException | InconsistentOwnerException | InconsistentVersionException | InvalidChecksumException e) {
            // A metadata, owner, version or checksum mismatch is logged and leaves the previous
            // map entry in place. No recovery is tried.
            LOGGER.error("Item in path {} could not be read: {} {}", filePaths.getFirst(), e.getClass().getSimpleName(), e.getMessage());
        } catch (JacksonException | IOException e) {
            // Malformed JSON or a read failure leads to recovery only when recoverCorruptFiles is
            // set. Otherwise the previous map entry, if any, remains.
            if (recoverCorruptFiles) {
                recoverFromCorruptFile(objectName, filePaths, trigger, latestPath, e);
            } else {
                // Without recovery the files stay on disk untouched
                skipUnreadableObject(objectName, latestPath, e);
            }
        }
    }

    /**
     * Skip an object that cannot be read. The files are left on disk untouched.
     */
    private void skipUnreadableObject(String objectName, Path path, Exception cause) {
        // Only logs; rawData and the files are left untouched.
        LOGGER.error("Object {} could not be read from {} and is left out of the deposit box: {} {}. The files stay on disk untouched.",
                objectName, path, cause.getClass().getSimpleName(), cause.getMessage(), cause);
    }

    /**
     * Recover an object whose latest deposit file is corrupt (truncated JSON or similar).
     * The remaining files are tried from the newest version downwards; the first readable one
     * is re-persisted as a new version above the corrupt one. If none is readable, the object
     * is removed and its files are moved to quarantine.
     *
     * @param objectName the name of the directory containing the corrupt deposit file
     * @param filePaths the file paths in the directory, sorted descending by version
     * @param trigger the trigger that caused this read
     * @param corruptPath the path of the corrupt deposit file
     * @param cause the exception caused by the corrupt deposit file
     */
    private void recoverFromCorruptFile(String objectName, List<Path> filePaths, ReadTrigger trigger, Path corruptPath, Exception cause) {
        LOGGER.warn("Corrupt depositbox file detected at {}. Attempting recovery. Cause: {} {}",
                corruptPath, cause.getClass().getSimpleName(), cause.getMessage());

        // Every other file in the directory is a candidate, including other owners' files at the
        // same version. With alice.5 corrupt and bob.5 and alice.4 present, bob.5 is tried first
        // and then alice.4.
        List<Path> remainingFiles = filePaths.stream()
                .filter(p -> !p.equals(corruptPath))
                .sorted(Comparator.<Path>comparingInt(this::extractExtension).reversed())
                .toList();

        // The corrupt file always has a numeric extension, because it passed isObjectFile.
        int corruptVersion = extractExtension(corruptPath);

        for (Path candidate : remainingFiles) {
            try {
                LOGGER.warn("Falling back to older version at {}. Re-persisting as new version to bypass corrupt file.", candidate);
                // Each candidate must pass the same checksum, owner and version checks, and also
                // the conversion. Any exception moves on to the next candidate.
                DepositItem fallbackItem = createDepositItemFromPath(candidate);
                // Verify the fallback file is fully parseable before committing to it
                T fallbackValue = converter.read(fallbackItem.data(), fallbackItem.object().typeName(),
                        fallbackItem.object().modelVersion(), candidate.getParent());

                // Re-persist the fallback data as a new version to avoid history reverse
                int recoveryVersion = corruptVersion + 1;
                persistRecoveryFile(objectName, fallbackValue, recoveryVersion);
                // Read the recovery file immediately
                readDirectory(root.resolve(objectName), trigger);
                LOGGER.warn("Recovery successful. Re-persisted {} as version {}.", objectName, recoveryVersion);
                return;
            } catch (Exception candidateException) {
                LOGGER.warn("Fallback candidate {} is also corrupt: {} {}", candidate,
                        candidateException.getClass().getSimpleName(), candidateException.getMessage());
            }
        }

        LOGGER.warn("No valid older version found for {}. Removing corrupt files and treating as empty.", objectName);
        // The observer hears the removal before the files are moved away.
        removeItem(objectName);
        quarantineAndCleanUpObjectDirectory(objectName);
    }

    private void persistRecoveryFile(String objectName, T value, int version) throws IOException {
        // The value goes back through the converter and gets a new audit record, so the recovery
        // file belongs to myOwnerId whatever the candidate's owner was.
        JsonNode jsonValue = converter.write(value);
        DepositItem.DepositAuditData auditData = auditor.createAuditData("recover from corrupt file", myOwnerId);
        DepositItem.DepositObjectData objectData = new DepositItem.DepositObjectData(objectName, version, value.getClass().getSimpleName(), value.modelVersion(), null);
        DepositItem depositItem = new DepositItem(objectData, auditData, jsonValue);
        depositItem = addChecksum(depositItem);

        // Unlike writeObject, there is no check for an existing file at this version; Files.write
        // would overwrite it.
        Path filePath = root.resolve(objectName).resolve(auditData.ownerId() + '.' + version);
        Files.write(filePath, om.writeValueAsBytes(depositItem));
    }

    /**
     * Move the files of a corrupt deposit box directory into a quarantine folder below the
     * depositbox root and remove the object directory.
     */
    private void quarantineAndCleanUpObjectDirectory(String objectName) {
        Path objectDir = root.resolve(objectName);
        // _quarantine sits directly under root, so watcher and initial scans treat it as an object
        // directory. It holds only per-object subdirectories, so such a read finds no files and
        // adds no entry.
        Path quarantineDir = root.resolve("_quarantine").resolve(objectName);
        try {
            fileUtils.createDirectories(quarantineDir);
            try (var files = Files.list(objectDir)) {
                for (Path file : files.toList()) {
                    try {
                        // A failed move is logged and the loop goes on with the other files.
                        Files.move(file, quarantineDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException moveException) {
                        LOGGER.warn("Could not quarantine corrupt file {}: {}", file, moveException.getMessage());
                    }
                }
            }
            // Deleting a directory that still holds files throws an IOException, which is caught
            // and logged below.
            Files.deleteIfExists(objectDir);
            LOGGER.warn("Corrupt files for {} moved to quarantine at {}. Object directory removed.", objectName, quarantineDir);
        } catch (IOException e) {
            LOGGER.warn("Could not fully quarantine corrupt object directory {}: {}", objectDir, e.getMessage());
        }
    }

    /**
     * A scan that observed an older version than the one already in memory: the in-memory state
     * is fresher. Deleted files are invisible to a directory rescan, so a scan triggered by a
     * delete event is never considered stale.
     */
    private boolean isStaleScan(DepositItem readItem, DepositItemWrapper<T> previousItem, ReadTrigger trigger) {
        // A delete can legitimately lower the latest version. For example, with alice.5 deleted
        // and alice.4 remaining, version 4 replaces 5.
        if (trigger == ReadTrigger.WATCHER_DELETE) {
            return false;
        }
        if (Objects.isNull(previousItem)) {
            return false;
        }
        // With version 5 in memory and a scan reading version 4 under any other trigger, the scan
        // is ignored.
        return readItem.object().version() < previousItem.item().object().version();
    }

    private boolean shouldNotify(ReadTrigger trigger, boolean conflictDetected, DepositItemWrapper<T> previousItem, DepositItem readItem) {
        // The initial scan reports every object, and a resolved conflict is always reported,
        // whatever the versions are.
        if (trigger == ReadTrigger.INITIAL || conflictDetected) {
            return true;
        }
        boolean ownFile = readItem.audit().ownerId().equals(myOwnerId);
        if (Objects.isNull(previousItem)) {
            // Own creations are already surfaced by the synchronous writeObject() call
            return !ownFile || trigger != ReadTrigger.SELF_WRITE;
        }
        int previousVersion = previousItem.item().object().version();
        int readVersion = readItem.object().version();
        if (readVersion > previousVersion) {
            // Newer versions are reported unless they were written by this owner
            return !ownFile;
        }
        if (readVersion < previousVersion) {
            // Only a delete event may lower the version
            return trigger == ReadTrigger.WATCHER_DELETE;
        }
        // Same version: only actually changed payloads are reported
        return !previousItem.item().data().equals(storedRepresentationComparator, readItem.data());
    }

    private void removeItem(String objectName) {
        DepositItemWrapper<T> removedItem = rawData.remove(objectName);
        if (Objects.nonNull(removedItem)) {
            eventObserver.onRemoveObject(removedItem.item(), removedItem.data());
        }
    }

    private record LatestPathResult(Optional<Path> path, boolean conflictDetected) {
    }

    private LatestPathResult getLatestPath(List<Path> filePaths) {
        Optional<Path> latestPath = Optional.empty();
        boolean conflictDetected = false;

        if (!filePaths.isEmpty()) {
            // The list is sorted in descending order, so the first file holds the maximum version.
            // Every file passed isObjectFile, so extractExtension cannot throw.
            int maxVersion = extractExtension(filePaths.getFirst());
            List<Path> latestPaths = filePaths.stream().filter(f -> extractExtension(f) == maxVersion).toList();

            // For bob.7, alice.7 and alice.6, the two version 7 files go to conflictResolution. A
            // single top file is taken directly.
            if (latestPaths.size() > 1) {
                // The flag stays true even when the resolver returns null. In that case the path
                // is empty and the object is removed instead of notified.
                conflictDetected = true;
                Path conflictWinnerPath = conflictResolution.apply(latestPaths);
                if (conflictWinnerPath != null) {
                    latestPath = Optional.of(conflictWinnerPath);
                }
            } else {
                latestPath = Optional.of(latestPaths.getFirst());
            }
        }

        return new LatestPathResult(latestPath, conflictDetected);
    }

    private DepositItem createDepositItemFromPath(Path p) throws IOException, InconsistentOwnerException, InconsistentVersionException, InvalidChecksumException {
        String name = p.getFileName().toString();
        // The name is split at the last dot, the same split DEPOSIT_FILE uses.
        int pos = name.lastIndexOf(".");

        String extension = name.substring(pos + 1);
        Integer version;
        try {
            version = Integer.parseInt(extension);
        } catch (NumberFormatException e) {
            // A tail that does not parse leaves version null. The version check below then always
            // fails.
            version = null;
        }
        String owner = name.substring(0, pos);

        // Malformed content throws JacksonException here. updateOrAddItem routes that to recovery
        // or skipping.
        DepositItem item = om.readValue(p.toFile(), DepositItem.class);

        // check checksum if present
        if (!validateChecksum(item)) {
            throw new InvalidChecksumException(String.format("Checksum of file %s is invalid", p));
        }
        // Owner file and meta data ID have to be the same
        if (!item.audit().ownerId().equals(owner)) {
            throw new InconsistentOwnerException(String.format("OwnerId from file: %s, OwnerId from meta data: %s", owner, item.audit().ownerId()));
        }
        // File version and meta data version have to be the same
        if (!item.object().version().equals(version)) {
            throw new InconsistentVersionException(String.format("Version from file: %s, version from meta data: %d", extension, item.object().version()));
        }

        return item;
    }

    DepositItem addChecksum(DepositItem item) {
        // check if checksum already exists
        if(item.object() != null && item.object().checksum() != null) {
            return item;
        }

        // The hash is taken over the item serialized with checksum null. validateChecksum rebuilds
        // that same shape, so a file passes only if its re-serialized content matches what was
        // hashed when writing.
        String checksum = calculateChecksum(om.writeValueAsBytes(item));
        // Without object metadata, a metadata block holding only the checksum is created.
        var objectData = new DepositItem.DepositObjectData(null, null, null, null,checksum);
        if (item.object() != null) {
            objectData = new DepositItem.DepositObjectData(item.object().objectId(), item.object().version(), item.object().typeName(), item.object().modelVersion(), checksum);
        }
        return new DepositItem(objectData, item.audit(), item.data());

    }

    private String calculateChecksum(byte[] input) {
        // A new digest is created for each call, so calls share no state. The result is lowercase
        // hex.
        return HexFormat.of().formatHex(BlobChecksums.newDigest().digest(input));
    }

    private boolean validateChecksum(DepositItem item) {
        // meta is required for every file
        if(item.object() == null){
            // A file without object metadata always fails.
            return false;
        }
        // no checksum? -> continue without validation
        if(StringUtils.isEmpty(item.object().checksum())){
            // An empty or missing checksum is accepted without any check.
            return true;
        }
        // calculate checksum, should match
        try {
            // The metadata is rebuilt with checksum null so the recomputed hash covers the same
            // content that addChecksum hashed.
            var data = new DepositItem(new DepositItem.DepositObjectData(item.object().objectId(), item.object().version(), item.object().typeName(), item.object().modelVersion(), null),
                    item.audit(),
                    item.data());
            String checksum = calculateChecksum(om.writeValueAsBytes(data));
            return item.object().checksum().equals(checksum);
        } catch (JacksonException e) {
            LOGGER.error("Error validating checksum", e);
            // A serialization failure counts as an invalid checksum.
            return false;
        }
    }
}
