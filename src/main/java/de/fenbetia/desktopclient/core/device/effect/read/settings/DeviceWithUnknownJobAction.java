/*
 * Emitted when a ready device holds measurements long enough to evaluate but its reference token
 * matches no job in the store; it carries the device and its exam settings.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.rx.models.SharedAction;

public class DeviceWithUnknownJobAction extends SharedAction {

    public Device device;
    public ExamSettings examSettings;

    public DeviceWithUnknownJobAction() {
    }

    public DeviceWithUnknownJobAction(final Device device, final ExamSettings examSettings) {
        this.device = device;
        this.examSettings = examSettings;
    }
}
