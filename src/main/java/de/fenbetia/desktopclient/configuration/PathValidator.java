/*
 * Checks one configured directory that the client reads from and writes to (for example a GDT or
 * HL7 exchange folder). Unlike the persistence paths, such a directory belongs to another system,
 * so it is never created here: it must already exist and be readable and writable. Each failure
 * becomes one ValidationProblem on the given property path, and only the first failing check is
 * reported.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class PathValidator {

	private final String propertyPath;
	private final String path;

	public PathValidator(String propertyPath, String path) {
		this.propertyPath = propertyPath;
		this.path = path;
	}

	public ValidationResult validate() {
		ValidationResult result = ValidationResult.builder().build();
		if (StringUtils.isBlank(path)) {
			return problem(result, "path.empty", I18n.$("Please select a directory."));
		}
		Path directory;
		try {
			directory = Path.of(path);
		} catch (InvalidPathException e) {
			return problem(result, "path.invalid", I18n.$("\"{0}\" is not a valid path.", path));
		}
		if (!Files.exists(directory)) {
			return problem(result, "path.not.existing", I18n.$("Directory \"{0}\" does not exist.", path));
		}
		if (!Files.isDirectory(directory)) {
			return problem(result, "path.not.a.directory", I18n.$("\"{0}\" is not a directory.", path));
		}
		if (!Files.isReadable(directory) || !Files.isWritable(directory)) {
			return problem(result, "path.access.missing", I18n.$("Directory \"{0}\" cannot be accessed. Please add read and write permissions.", path));
		}
		return result;
	}

	private ValidationResult problem(ValidationResult result, String code, String message) {
		return result.withProblem(ValidationProblem.builder()
			.propertyPath(propertyPath)
			.code(code)
			.message(message)
			.build());
	}
}
