/*
 * Reads, parses and validates GDT files, always returning a new GdtFile copy instead of changing
 * the input. read loads the bytes, stores a checksum and file names in the caller's builder, then
 * hands the result to parse. parse runs GdtParser and turns any exception into an invalid file
 * with an ERROR problem. validate adds problems for missing mandatory fields, a field 8000 other
 * than "6302" and missing important fields.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import de.fenbetia.commons.ImmutableList;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GdtFileHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GdtFileHelper.class);

    private GdtFileHelper() {
    }

    /**
     * Reads a gdt file into the given builder and parses it.
     *
     * @param path The path where the gdt file is located.
     * @param settings The settings used for parsing.
     * @param builder The builder the read file data is put into.
     * @return The read and parsed GdtFile.
     * @throws IOException There was a reading error.
     */
    public static <T extends GdtFile> T read(Path path, GdtSettings settings, GdtFile.GdtFileBuilder<?, ?> builder) throws IOException {
        final byte[] b;
        // The whole file is held in memory and the stream is closed before hashing.
        try (var in = Files.newInputStream(path)) {
            b = in.readAllBytes();
        }
        final String s;
        try {
            s = Arrays.toString(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard JDK algorithm, so this path is not expected in practice.
            throw new RuntimeException(e);
        }

        // The builder's runtime type decides the class that is built, so a GdtImportFile builder
        // yields a GdtImportFile; a T that does not match makes this unchecked cast fail in the
        // caller.
        final T raw = (T) builder.fileName(path.getFileName().toString())
                .fullQualifiedFileName(path.toUri().toString())
                .sha256Checksum(s)
                .binaryFileContent(b)
                .build();

        return (T) parse(raw, settings);
    }

    public static <T extends GdtFile> T validate(T gdtFile, GdtSettings gdtSettings) {
        // Earlier problems are kept and new ones are added after them.
        final List<GdtFile.GdtFileProblem> problems = new ArrayList<>(gdtFile.getProblems());
        // array so the lambdas below can update it
        boolean[] valid = {gdtFile.isValid()};

        // A missing mandatory field is an ERROR and marks the file invalid.
        gdtSettings.getMandatoryFields().forEach(f -> {
            final GdtFile.GdtFileRecord<Serializable> record = gdtFile.findRecord(f.getCode());
            if (record == null) {
                problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.ERROR, "Field " + f + " missing but mandatory.", f));
                valid[0] = false;
            }
        });

        final String fk8000 = gdtFile.findValue(GdtField.FK_8000);
        // The constant comes first so a missing field 8000, where fk8000 is null, is still
        // reported, with "null" in the message.
        if (!("6302".equals(fk8000))) {
            LOGGER.warn("Incoming gdt file does not request examination.");
            problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.ERROR, "Field value of GDT field 8000 was " + fk8000 + " expected value: " + 6302, GdtField.FK_8000, fk8000));
            valid[0] = false;
        }

        // A missing important field only adds a WARN and leaves validity unchanged.
        gdtSettings.getImportantFields().forEach(f -> {
            final GdtFile.GdtFileRecord<Serializable> record = gdtFile.findRecord(f.getCode());
            if (record == null) {
                problems.add(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.WARN, "Field " + f + " does not exist.", f));
            }
        });

        // Validity starts from the input file's flag, so this step can only keep it or turn it
        // false, never back to true.
        var build = (T) gdtFile.toBuilder()
                .problems(ImmutableList.copyOf(problems))
                .valid(valid[0])
                .build();

        return build;
    }

    private static GdtFile parse(GdtFile gdtFile, GdtSettings gdtSettings) {
        // Any exception, including unchecked ones, becomes an ERROR problem and marks the file
        // invalid.
        try {
            var gdtParser = new GdtParser(gdtSettings);
            return gdtParser.parse(gdtFile);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // The copy keeps the input's records and appends the problem to the existing list.
            return gdtFile.toBuilder()
                    .problems(gdtFile.getProblems().plus(new GdtFile.GdtFileProblem(GdtFile.GdtFileProblem.SEVERITY.ERROR, "Failed to parse GDT (" + e.getMessage() + ")")))
                    .valid(false)
                    .build();
        }
    }
}
