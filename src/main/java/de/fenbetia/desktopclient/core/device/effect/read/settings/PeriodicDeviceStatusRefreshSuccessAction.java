/*
 * Result of a successful periodic background read, carrying the device and its exam settings. A
 * failed periodic read produces no action at all, only a log entry.
 */
package de.fenbetia.desktopclient.core.device.effect.read.settings;

import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.rx.models.SharedAction;

public class PeriodicDeviceStatusRefreshSuccessAction extends SharedAction {

    public Device device;
    public ExamSettings examSettings;

    public PeriodicDeviceStatusRefreshSuccessAction() {
    }

    public PeriodicDeviceStatusRefreshSuccessAction(final Device device, final ExamSettings examSettings) {
        this.device = device;
        this.examSettings = examSettings;
    }
}
