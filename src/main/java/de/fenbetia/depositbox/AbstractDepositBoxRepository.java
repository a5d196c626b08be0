/*
 * Persists DepositableObject entities through a DepositBox bound to one root directory and exposes
 * them as a CrudRepository keyed by the entity id. A subclass calls init with an owner id and root
 * path. Until then, read returns empty and writes fail with IOException. create, update and upsert
 * all go through writeObject; they differ only in the reason string handed to the box and, for
 * create, an existence check. Blob operations forward to the box under the entity's id. init,
 * shutdown and stopWatchingFiles are synchronized, and deleteAllData shuts the box down and wipes
 * the root directory.
 */
package de.fenbetia.depositbox;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDepositBoxRepository<DataType extends DepositableObject> implements CrudRepository<DataType, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDepositBoxRepository.class);
    /**
     * Root directory of the current box. init sets it together with db, and shutdown and
     * deleteAllData clear both together, so a null root means no box is open.
     */
    private Path root;
    private DepositBox<DataType> db;
    protected final DepositConverter<DataType> converter;
    /**
     * Picks one path out of several candidates; it is handed unchanged to every DepositBox built
     * in init.
     */
    protected final Function<List<Path>, Path> conflictResolutionFunction;
    protected final DepositEventObserver<DataType> eventObserver;
    protected final DepositAuditor auditor;
    /**
     * Passed to the DepositBox together with the owner id; the matching is done inside the box.
     */
    protected final Pattern ownerIdPattern;

    protected AbstractDepositBoxRepository(final DepositConverter<DataType> converter, final Function<List<Path>, Path> conflictResolutionFunction,
                                              final DepositEventObserver<DataType> eventObserver, final Pattern ownerIdPattern) {
        // Default auditor: each audit record takes the owner id and reason supplied by the box,
        // the user.name system property and the current instant.
        this(converter, conflictResolutionFunction, eventObserver, ownerIdPattern,
                (reason, ownerId) -> new DepositItem.DepositAuditData(ownerId, System.getProperty("user.name"), reason, Instant.now()));
    }

    public AbstractDepositBoxRepository(final DepositConverter<DataType> converter, final Function<List<Path>, Path> conflictResolutionFunction,
                                        final DepositEventObserver<DataType> eventObserver, final Pattern ownerIdPattern,
                                        final DepositAuditor auditor) {
        this.converter = converter;
        this.conflictResolutionFunction = conflictResolutionFunction;
        this.eventObserver = eventObserver;
        this.ownerIdPattern = ownerIdPattern;
        this.auditor = auditor;
    }

    /**
     * Fails with DirtyWriteException when read already finds the id. If no box is open, read
     * returns empty, so the call reaches writeObject and fails there with IOException.
     */
    @Override
    public String create(final DataType data) throws DirtyWriteException, IOException {
        if (read(data.getId()).isPresent()) {
            throw new DirtyWriteException(String.format("Cannot create object %s: it already exists", data.getId()));
        }
        return writeObject(data, "Creation");
    }

    @Override
    public String upsert(final DataType data) throws DirtyWriteException, IOException {
        // Chooses the audit reason from a prior read: an existing id gives Update, otherwise
        // Creation. The write itself is the same in both cases.
        return read(data.getId()).isPresent() ? writeObject(data, "Update") :writeObject(data, "Creation");
    }

    /**
     * The blob methods forward to the box using entity.getId(), so only the entity's id matters.
     * They assume init has already opened a box.
     */
    public Path getBlobDir(final DataType entity) throws IOException {
        return db.getBlobDir(entity.getId());
    }

    public boolean deleteBlob(final DataType entity, final String fileName) throws IOException {
        return db.deleteBlob(entity.getId(), fileName);
    }

    public boolean deleteBlobIfExists(final DataType entity, final String fileName) throws IOException {
        return db.deleteBlobIfExists(entity.getId(), fileName);
    }

    public void publishBlob(final DataType entity, final String fromBlobName, final String toBlobName)
            throws IOException {
        db.publishBlob(entity.getId(), fromBlobName, toBlobName);
    }

    public List<String> listBlobs(final DataType entity) throws IOException {
        return db.listBlobs(entity.getId());
    }

    public BlobFileReference createBlob(final DataType entity, final String blobName, final Path source) throws IOException {
        return db.createBlobFromPath(entity.getId(), blobName, source);
    }

    public BlobFileReference createBlob(final DataType entity, final String blobName, final InputStream source) throws IOException {
        return db.createBlobFromStream(entity.getId(), blobName, source);
    }

    public Path resolveBlobPath(final DataType entity, final BlobFileReference ref){
        return db.resolveBlobPath(entity.getId(), ref);
    }

    public Path resolveBlobPath(final DataType entity, final String blobName) {
        return db.resolveBlobPath(entity.getId(), blobName);
    }

    public BlobFileReference computeBlobMetadata(final Path existingBlobPath) throws IOException {
        return db.computeBlobMetadata(existingBlobPath);
    }

    /**
     * Returns empty rather than failing when no box is open; create and upsert rely on this to
     * reach the initialization check in writeObject.
     */
    @Override
    public Optional<DataType> read(final String objectID) {
        if (db == null){
            return Optional.empty();
        }
        return db.getData(objectID);
    }

    /**
     * No existence check is made here; the write goes straight to the box with reason Update.
     */
    @Override
    public String update(final DataType data) throws DirtyWriteException, IOException {
        return writeObject(data, "Update");
    }

    @Override
    public boolean delete(final String objectID) {
        LOGGER.debug("deleting item with id {}", objectID);
        return db.removeObject(objectID);
    }

    @Override
    public void deleteAllData() throws IOException {
        // A shutdown failure is logged and swallowed so that the directory cleanup below still
        // runs.
        try {
            if (db != null) {
                db.shutdown();
            }
        } catch(IOException e) {
            LOGGER.error("Error shutting down depositbox", e);
        }
        // db is not usable anymore, we either delete the whole database directory
        // and/or its file contents

        if (Objects.nonNull(root)) {
            final var fileUtils = new FileUtils();
            // cleanUpDirectory collects failures instead of throwing. Each failure is logged, and
            // all are then reported as one IOException carrying the count; for example, three
            // failures give "finished with 3 exception(s)".
            final var exceptions = fileUtils.cleanUpDirectory(root);
            if (!exceptions.isEmpty()) {
                exceptions.forEach(e -> LOGGER.error("Error cleaning up directory", e));
                db = null;
                root = null;
                throw new IOException(String.format("Deleting all data finished with %d exception(s). See log for details.", exceptions.size()));
            }
        }
        // Clearing both fields makes isInitialized false and lets a later init reopen the same
        // path, because init only skips when the new root equals the stored one.
        db = null;
        root = null;
    }

    @Override
    public Collection<DepositItem> getAllItems() {
        return db.list();
    }

    /**
     * Opens the box without corrupt-file recovery.
     */
    protected boolean init(final String ownerId, final Path root) throws IOException {
        return init(ownerId, root, false);
    }

    protected synchronized boolean init(final String ownerId, final Path root, final boolean recoverCorruptFiles) throws IOException {

        // Re-initializing with the current root does nothing and returns false, so the running box
        // stays untouched.
        if (root.equals(this.root)){
            LOGGER.info("DepositBox persistencePath did not change. Doing nothing.");
            return false;
        }

        // Any previous box is shut down and both fields are cleared before the new one is built.
        // If construction or initialize then throws, the repository is left uninitialized rather
        // than pointing at the old box.
        if (db != null){
            LOGGER.info("Shutting down DepositBox persistencePath '{}'.", this.root);
            db.shutdown();
            db = null;
            this.root = null;
        }

        final DepositBox<DataType> newDb = new DepositBox<>(root, ownerId, ObjectMapperProvider.get(), converter, conflictResolutionFunction, auditor,
                eventObserver, recoverCorruptFiles, ownerIdPattern);
        LOGGER.info("Initializing DepositBox persistencePath '{}'.", root);
        newDb.initialize();
        LOGGER.info("Initializing DepositBox persistencePath '{}' finished.", root);
        // db and root are assigned only after initialize succeeds, so a box is published only once
        // it is fully initialized.
        db = newDb;
        this.root = root;
        return true;
    }

    public boolean isInitialized() {
        return Objects.nonNull(db);
    }

    /**
     * Unlike shutdown, this leaves db and root set, so isInitialized keeps returning true and init
     * with the same root still returns false.
     */
    public synchronized void stopWatchingFiles() throws IOException {
        if (db != null){
            db.shutdown();
        }
    }

    /**
     * Logs and swallows a shutdown IOException, then clears db and root so the repository can be
     * initialized again. Does nothing when no box is open.
     */
    public synchronized void shutdown() {
        if (db != null) {
            try {
                db.shutdown();
            } catch (IOException e) {
                LOGGER.error("Error shutting down depositbox", e);
            }
            db = null;
            root = null;
        }
    }

    public Path getPath(){
        return root;
    }

    /**
     * Null when no box is open; otherwise the box's uuid.
     */
    public String getDatabaseId() {
        return isInitialized() ? db.getUuid() : null;
    }

    /**
     * Lets callers test a path before calling init. A null path never counts as a change, and a
     * path equal to the current root returns false. With no root set, any non-null path counts as
     * changed.
     */
    public boolean pathChanged(final Path newRoot) {
        return pathChanged(newRoot, root);
    }

    private boolean pathChanged(final Path newRoot, final Path root) {
        if (newRoot == null){
            return false;
        }
        if (newRoot.equals(this.root)){
            LOGGER.debug("No change of root directory detected {} {}", root, newRoot);
            return false;
        } else {
            LOGGER.info("Change of root directory detected {} {}", root, newRoot);
            return true;
        }
    }

    /**
     * Shared write path for create, update and upsert. It fails with IOException if no box is
     * open; otherwise it hands the id, reason and object to the box and returns the id.
     */
    private String writeObject(final DataType data, final String reason) throws DirtyWriteException, IOException {
        if (db == null) {
            throw new IOException(String.format("Cannot write object %s: the deposit box is not initialized", data.getId()));
        }
        final String objectID = data.getId();
        db.writeObject(objectID, reason, data);
        return objectID;
    }
}
