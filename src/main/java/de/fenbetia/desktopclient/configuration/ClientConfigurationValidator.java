/*
 * Validates a ClientConfiguration by composing the existing validators: the job data path must be
 * set and writable, every other persistence path (report export) must be writable, the settings
 * of each active integration must pass their own validator, and the integration directories must
 * not overlap. Problems carry the property path of the offending field, so a form can attach
 * them. The field-scoped variant keeps only the problems that concern the given fields.
 */
package de.fenbetia.desktopclient.configuration;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.configuration.validation.PersistencePathValidator;
import de.fenbetia.desktopclient.core.integration.IntegrationDirectorySeparationValidator;
import de.fenbetia.desktopclient.core.integration.gdt.effect.validate.GdtConfigurationValidator;
import de.fenbetia.desktopclient.core.integration.hl7.settings.Hl7ConfigurationValidator;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.core.validation.ValidationProblem;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.desktopclient.model.configuration.IntegrationMode;

import io.avaje.inject.Component;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@Component
public class ClientConfigurationValidator {

	static final String JOB_DATA_PATH = "jobDataPath";

	private final JobRepository jobRepository;
	private final List<PersistencePathValidator> persistencePathValidators;
	private final GdtConfigurationValidator gdtConfigurationValidator;
	private final Hl7ConfigurationValidator hl7ConfigurationValidator;
	private final IntegrationDirectorySeparationValidator directorySeparationValidator;

	public ClientConfigurationValidator(JobRepository jobRepository,
										List<PersistencePathValidator> persistencePathValidators,
										GdtConfigurationValidator gdtConfigurationValidator,
										Hl7ConfigurationValidator hl7ConfigurationValidator,
										IntegrationDirectorySeparationValidator directorySeparationValidator) {
		this.jobRepository = jobRepository;
		this.persistencePathValidators = persistencePathValidators;
		this.gdtConfigurationValidator = gdtConfigurationValidator;
		this.hl7ConfigurationValidator = hl7ConfigurationValidator;
		this.directorySeparationValidator = directorySeparationValidator;
	}

	/**
	 * The full check of a configuration.
	 */
	public ValidationResult validate(ClientConfiguration configuration) {
		ValidationResult result = validateFlowPathAndWritability(configuration);
		for (PersistencePathValidator validator : persistencePathValidators) {
			// The job data path was checked above, including the blank case the repository
			// cannot handle.
			if (validator != jobRepository) {
				result = validator.validateWritability(configuration, result);
			}
		}
		if (configuration.isIntegrationActive(IntegrationMode.GDT)) {
			result = merge(result, gdtConfigurationValidator.validate(configuration.getGdtSettings()));
		}
		if (configuration.isIntegrationActive(IntegrationMode.HL7)) {
			result = merge(result, hl7ConfigurationValidator.validate(configuration.getHl7Settings()));
		}
		return merge(result, directorySeparationValidator.validate(
			configuration.getActiveIntegrations(), configuration.getGdtSettings(), configuration.getHl7Settings()));
	}

	/**
	 * The full check, keeping only problems on the given fields or on paths below or above them;
	 * for example "gdtSettings" keeps "gdtSettings.exportDirectory".
	 */
	public ValidationResult validate(ClientConfiguration configuration, Set<String> fields) {
		return ValidationResult.builder()
			.problems(validate(configuration).getProblems().stream()
				.filter(problem -> concerns(problem, fields))
				.collect(ImmutableList.collector()))
			.build();
	}

	/**
	 * Only the job data path: it must be set, and its directory must be creatable and writable.
	 */
	public ValidationResult validateFlowPathAndWritability(ClientConfiguration configuration) {
		ValidationResult result = ValidationResult.builder().build();
		if (StringUtils.isBlank(configuration.getJobDataPath())) {
			return result.withProblem(ValidationProblem.builder()
				.propertyPath(JOB_DATA_PATH)
				.code("path.empty")
				.message(I18n.$("Please select a directory for the job data."))
				.build());
		}
		try {
			return jobRepository.validateWritability(configuration, result);
		} catch (RuntimeException e) {
			// An unparsable path, for example.
			return result.withProblem(ValidationProblem.builder()
				.propertyPath(JOB_DATA_PATH)
				.code("path.invalid")
				.message(I18n.$("\"{0}\" is not a valid path.", configuration.getJobDataPath()))
				.build());
		}
	}

	private static boolean concerns(ValidationProblem problem, Set<String> fields) {
		String path = Objects.toString(problem.getPropertyPath(), "");
		return fields.stream().anyMatch(field ->
			path.equals(field) || path.startsWith(field + ".") || field.startsWith(path + "."));
	}

	private static ValidationResult merge(ValidationResult result, ValidationResult other) {
		return result.toBuilder().problems(result.getProblems().plus(other.getProblems())).build();
	}
}
