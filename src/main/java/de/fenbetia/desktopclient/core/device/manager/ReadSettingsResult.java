package de.fenbetia.desktopclient.core.device.manager;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;

/**
 * Result of a settings read operation combining the device and parsed examsettings.
 *
 * @param device       The device that provided the settings
 * @param examSettings The parsed examsettings
 */
public record ReadSettingsResult(Device device, ExamSettings examSettings) {
}
