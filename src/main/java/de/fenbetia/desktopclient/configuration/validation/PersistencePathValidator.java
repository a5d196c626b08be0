/*
 * Checks that a configured persistence directory can be used. Implementations validate a whole
 * ClientConfiguration, and the default helper creates one target directory and then checks that it
 * is writable. Any failure becomes a ValidationProblem tagged with the given property path and is
 * added through withProblem; on success the incoming result is returned untouched.
 */
package de.fenbetia.desktopclient.configuration.validation;

import de.fenbetia.desktopclient.core.util.FileUtils;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

public interface PersistencePathValidator {
    ValidationResult validateWritability(final ClientConfiguration configuration, final ValidationResult result);

    default ValidationResult validateWritabilityForPath(final FileUtils fileUtils, final Path targetPath, final String propertyPath, final ValidationResult result) {
        try {
            // Directories are created before the writability check so that the check always runs
            // against an existing path.
            fileUtils.createDirectories(targetPath);
            fileUtils.checkWritability(targetPath);
        } catch (final FileAlreadyExistsException e) {
            return result.withProblem(ValidationProblem.builder()
                    .propertyPath(propertyPath)
                    .message(I18n.$("Directory contains a file \"{0}\". Please select a different directory.", targetPath.getFileName().toString()))
                    .code("path.already.exists.as.file")
                    .build());
        } catch (final IOException e) {
            return result.withProblem(ValidationProblem.builder()
                    .propertyPath(propertyPath)
                    .message(I18n.$("Directory \"{0}\" cannot be created. Please add write permissions.", targetPath.getFileName().toString()))
                    .code("path.write.permission.missing")
                    .build());
        }
        return result;
    }
}
