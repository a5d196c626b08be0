/*
 * Common base for device policies, each built around one exam-settings mapper. From that mapper it
 * derives the single job type it supports and the exam-settings class it accepts. jobConfig checks
 * a job's settings against that class and lets the mapper convert them into a device job
 * configuration. The adapter field starts out null here; subclasses assign it in initAdapter, and
 * both adapter() and the base getName() depend on that having run.
 */
package de.fenbetia.desktopclient.core.device.manager.policy;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.dc.commons.internal.AbstractDeviceAdapter;
import de.fenbetia.desktopclient.model.job.ExamSettingsMapper;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDevicePolicy<T extends AbstractDeviceAdapter, E extends ExamSettings> implements IDevicePolicy<T> {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	//fields
	protected T adapter;
	protected String manufacturer;

	private final ExamSettingsMapper<E, ? extends DeviceJobConfiguration, ? extends AbstractDeviceInformation> mapper;
	private final Class<E> examSettingsType;

	/**
	 * Always holds exactly one element, the mapper's job type; Set.of rejects null, so a null job
	 * type fails at construction.
	 */
	private final Set<JobType> supportedJobTypes;

	protected AbstractDevicePolicy(ExamSettingsMapper<E, ? extends DeviceJobConfiguration, ? extends AbstractDeviceInformation> mapper) {
		this.mapper = mapper;
		this.examSettingsType = mapper.getSupportedExamSettingsType();
		this.supportedJobTypes = Set.of(mapper.getSupportedJobType());
	}

	@Override
	public boolean supports(final JobType jobType) {
		final boolean isSupported = supportedJobTypes.contains(jobType);
		logger.debug("Test if {} supports {}: {}", this.getClass().getSimpleName(), jobType, isSupported);
		return isSupported;
	}

	@Override
	public DeviceJobConfiguration jobConfig(final Job job) {
		final ExamSettings settings = job.getExamSettings();

		// isInstance returns false for null, so a job without settings fails here and the message
		// says "null". For example, ABPM settings passed to the ECG policy give
		// "HeartXDevicePolicy requires EcgExamSettings but got: AbpmExamSettings".
		if (!examSettingsType.isInstance(settings)) {
			throw new IllegalStateException(String.format(
					"%s requires %s but got: %s",
					this.getClass().getSimpleName(),
					examSettingsType.getSimpleName(),
					settings != null ? settings.getClass().getSimpleName() : "null"
			));
		}

		return mapper.toDC(job, examSettingsType.cast(settings));
	}

	@Override
	public T adapter() {
		return adapter;
	}

	/**
	 * Protected accessor for subclasses that need mapper access.
	 */
	protected ExamSettingsMapper<E, ? extends DeviceJobConfiguration, ? extends AbstractDeviceInformation> getMapper() {
		return mapper;
	}

	@Override
	public String getName() {
		// Calls adapter().getKey(), so it throws if initAdapter has not assigned an adapter yet.
		return "Device [ " + adapter().getKey() + " ]";
	}

}
