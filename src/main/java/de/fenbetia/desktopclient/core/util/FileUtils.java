/*
 * Resolves the per-user .flow directory layout under user.home and performs the client's file
 * operations: owner-only temp files, recursive deletion, filename sanitizing and de-duplication,
 * writability probing and copy-then-move. The path getters build on each other:
 * getFlowConfigurationDirectory resolves .flow under the home directory, and the logs and tmp
 * paths resolve beneath it. createTempFile reaches the file system only through _createTempFile
 * and isUnix.
 */
package de.fenbetia.desktopclient.core.util;

import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.file.FilesUncheck;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FileUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
    public static final String RW = "rw-------";
    public static final String PREFIX_UNDERSCORE = "_";

    /**
     * Contains characters unusable in Windows filenames, characters used for formatting, zero width space unicode, and right-to-left override unicode characters
     */
    public static final String REGEX_ILLEGAL_CHARS_FOR_FILE_NAME = "[\\x00-\\x1f\\x7f-\\x9f\\\\/:*?\"<>|\\u200b-\\u200f\\u202a-\\u202e\\u2066-\\u2069\\ufeff]";

    /**
     * The limit counts UTF-8 bytes, not characters, and truncate applies it to a sanitized name.
     */
    public static final int MAX_FILENAME_PART_BYTES = 64;

    public static final String FLOW_USER_DIRECTORY = ".flow";
    public static final String FLOW_LOG_DIRECTORY = "logs";
    public static final String FLOW_TMP_DIRECTORY = "tmp";

    public Path getLogDirPath()
    {
        return getFlowConfigurationDirectory().resolve(FLOW_LOG_DIRECTORY);
    }


    /**
     * Creates tmp, and .flow if needed, on every call, whereas getLogDirPath only resolves its
     * path.
     */
    public Path getTempDirectory() throws IOException
    {
        Path tempDir = getFlowConfigurationDirectory().resolve(FLOW_TMP_DIRECTORY);
        Files.createDirectories(tempDir);
        return tempDir;
    }

    public Path getUserHomeDirectory()
    {
        return Path.of(System.getProperty("user.home"));
    }

    public Path getFlowConfigurationDirectory()
    {
        return getUserHomeDirectory().resolve(FLOW_USER_DIRECTORY);
    }

    public Path createTempDir(String tempDirPrefix)
    {
        return FilesUncheck.createTempDirectory(tempDirPrefix);
    }

    /**
     * On Unix the rw------- permissions are passed as a creation attribute, so the file exists
     * with them from the start. Elsewhere the file is created first and owner read and write are
     * set afterwards; a false result from either setter becomes an IOException. Files are created
     * in directory with the '_' prefix and the given suffix.
     */
    public Path createTempFile(Path directory, String suffix) throws IOException
    {
        File result;
        if (isUnix())
        {
            final var attr = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(RW));
            result = _createTempFile(directory, suffix, attr);
        }
        else
        {
            File f = _createTempFile(directory, suffix);
            if (!f.setReadable(true, true))
            {
                throw new IOException("Failed to set read file permission to owner only: " + f.getAbsolutePath());
            }

            if (!f.setWritable(true, true))
            {
                throw new IOException("Failed to set write file permission to owner only: " + f.getAbsolutePath());
            }

            result = f;
        }
        return result.toPath();
    }

    /**
     * Removes directory recursively
     *
     * @param directory to remove
     * @return the exceptions raised while walking or deleting; empty if everything was removed
     */
    public List<IOException> cleanUpDirectory(Path directory)
    {
        // Deletion keeps going after individual failures so that as much as possible is removed. A
        // missing directory makes Files.walk throw, and that exception is returned in the list
        // rather than thrown.
        final var exceptions = new ArrayList<IOException>();
        try (final var walk = Files.walk(directory))
        {
            // Reverse ordering puts every child before its parent, for example a/b/c.txt, then
            // a/b, then a, so each directory is already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach((path -> {
                try
                {
                    Files.delete(path);
                }
                catch (IOException e)
                {
                    exceptions.add(e);
                }
            }));
        }
        catch (IOException exception)
        {
            exceptions.add(exception);
        }
        return exceptions;
    }

    File _createTempFile(Path directory, String suffix, FileAttribute... attributes) throws IOException
    {
        return Files.createTempFile(directory, PREFIX_UNDERSCORE, suffix, attributes).toFile();
    }

    boolean isUnix()
    {
        return SystemUtils.IS_OS_UNIX;
    }


    /**
     * Strips control characters, path separators, characters Windows forbids and invisible or
     * direction-changing Unicode, then caps the result at 64 UTF-8 bytes. A null name gives the
     * empty string.
     */
    public String normalizeForFilename(String suggestedFileName)
    {
        if (suggestedFileName == null)
        {
            return "";
        }

        // remove illegal
        String cleaned = suggestedFileName.replaceAll(REGEX_ILLEGAL_CHARS_FOR_FILE_NAME, "");

        return truncate(cleaned, MAX_FILENAME_PART_BYTES);
    }

    private static String truncate(String value, int maxBytes)
    {
        if (value.getBytes(StandardCharsets.UTF_8).length <= maxBytes)
        {
            return value;
        }

        // utf-8 encoding with position at the end for substring
        CharBuffer in = CharBuffer.wrap(value);
        // The encoder stops at the first character that no longer fits in the buffer and never
        // splits a multi-byte character. The CharBuffer position then counts the chars consumed.
        // For example, 63 ASCII characters followed by 'ä' need 65 bytes, so only the 63
        // characters are kept.
        StandardCharsets.UTF_8.newEncoder().encode(in, ByteBuffer.allocate(maxBytes), true);

        return value.substring(0, in.position());
    }

    /**
     * Creates the directories and parents (if needed)
     *
     * @param newDirectory the directory to create
     * @throws IOException if directory(ies) cannot be created
     */
    public void createDirectories(Path newDirectory) throws IOException
    {
        Files.createDirectories(newDirectory);
    }

    /**
     * Checks whether a directory is writable
     *
     * @param newDirectory the directory to check
     * @throws IOException if directory is not writable
     */
    public void checkWritability(Path newDirectory) throws IOException
    {
        // create and delete an empty test file
        Path testFile = newDirectory.resolve(UUID.randomUUID().toString());
        // deleteIfExists clears any leftover file, so the createFile call, which fails if the file
        // exists, really tests creation. An IOException from creating or deleting the file signals
        // that the directory is not writable.
        Files.deleteIfExists(testFile);
        Files.createFile(testFile);
        Files.delete(testFile);
    }

    /**
     * Finds a unique filename by appending a number suffix if the filename already exists.
     * If the file does not exist, returns the original filename.
     * If the file exists, tries appending _2, _3, etc. until a unique name is found.
     *
     * @param directory the directory to check in
     * @param fileName  the desired filename
     * @return a filename that does not exist in the directory
     */
    public String findUniqueFilename(Path directory, String fileName)
    {
        if (!Files.exists(directory.resolve(fileName)))
        {
            return fileName;
        }

        // getBaseName drops only the last extension, so 'archive.tar.gz' yields
        // 'archive.tar_2.gz'. A name without an extension gets no trailing dot, so 'notes' becomes
        // 'notes_2'.
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        String suffix = extension.isEmpty() ? "" : "." + extension;

        // Numbering starts at 2 because the unsuffixed name counts as the first. With report.pdf
        // and report_2.pdf present, the answer is report_3.pdf.
        int count = 2;
        while (Files.exists(directory.resolve(baseName + "_" + count + suffix)))
        {
            count++;
        }

        return baseName + "_" + count + suffix;
    }

    /**
     * Copies a file to the target location atomically.
     * Writes to a temporary file in the target directory first ({@code .copy-*.tmp}), then moves it to the final location.
     * Removes partial files on failure.
     *
     * @param source the source file
     * @param target the target location
     * @throws IOException if the copy fails
     */
    public void copyAtomically(Path source, Path target) throws IOException
    {
        // The temp file sits in the target's own directory, so the final move stays on one file
        // store, which lets ATOMIC_MOVE replace the target in one step. Readers therefore never
        // see a partly copied target.
        Path tempFile = Files.createTempFile(target.getParent(), ".copy-", ".tmp");
        try
        {
            Files.copy(source, tempFile, StandardCopyOption.REPLACE_EXISTING);
            try
            {
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                // Fallback when an atomic move is not supported
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Checked and runtime failures alike remove the temp copy, and the original exception
            // is then rethrown unchanged.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }
}
