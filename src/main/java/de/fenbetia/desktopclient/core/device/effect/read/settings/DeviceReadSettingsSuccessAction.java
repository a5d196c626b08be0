/*
 * Carries the device and the exam settings read from it. DeviceReadSettingsEffects uses them to
 * relate the device to a job by reference token, or to report an unknown job or a short recording.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.rx.models.SharedAction;

public class DeviceReadSettingsSuccessAction extends SharedAction {

    public Device device;
    public ExamSettings examSettings;

    public DeviceReadSettingsSuccessAction() {
    }

    public DeviceReadSettingsSuccessAction(final Device device, final ExamSettings examSettings) {
        this.device = device;
        this.examSettings = examSettings;
    }
}
