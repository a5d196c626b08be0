/*
 * Turns device information into a yes/no readiness verdict. The readiness effects use this verdict
 * to choose between Ready and NotReady actions, and to pick which HEART X devices to poll again.
 */
package de.fenbetia.desktopclient.core.device.effect.check.ready;

import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;

import java.util.Set;

/**
 * Decides whether a concrete {@link DeviceInformation} represents a
 * device the user is allowed to act on right now.
 *
 * <p>For {@link ECGDeviceInformation} the readiness signal is the
 * recorder state: {@code POWER_ON_SELF_TEST} and
 * {@code CHECK_MEASUREMENT} mean not ready, every other state
 * (or no state at all) is treated as usable.
 *
 * <p>Other device types are always ready; a missing
 * {@link DeviceInformation} is never ready.
 */
public final class DeviceReadinessGuard {

    /** Recorder states that disqualify the device from being used. */
    private static final Set<String> ECG_NOT_READY_STATES = Set.of(
            "POWER_ON_SELF_TEST",
            "CHECK_MEASUREMENT"
    );

    public static boolean isReady(final DeviceInformation info) {
        if (info == null) {
            return false;
        }
        if (info instanceof ECGDeviceInformation) {
            final String state = ((ECGDeviceInformation) info).getRecorderState();
            // The match is exact and case-sensitive: "CHECK_MEASUREMENT" yields false, while
            // "check_measurement" or any other string yields true.
            return state == null || !ECG_NOT_READY_STATES.contains(state);
        }
        return true;
    }

    /**
     * The private constructor keeps this a static-only utility.
     */
    private DeviceReadinessGuard() {}
}
