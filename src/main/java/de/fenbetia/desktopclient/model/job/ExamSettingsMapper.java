/*
 * Generic contract that turns one exam type's settings into a device job configuration and device
 * information back into settings, and reports which settings class and job type it handles.
 */
package de.fenbetia.desktopclient.model.job;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;

public interface ExamSettingsMapper<E extends ExamSettings, C extends DeviceJobConfiguration, D extends AbstractDeviceInformation> {
    C toDC(Job job, E examSettings);

    E fromDC(D deviceInformation);

    Class<E> getSupportedExamSettingsType();

    JobType getSupportedJobType();
}
