/*
 * Gaps and timeouts from the Timing of an AbpmDeviceProfile: the value given for the operation,
 * else the profile's default. Without such a profile the defaults of a new Timing apply.
 */
package de.fenbetia.dc.bp.internal.flow;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.commons.api.ITimingProvider;
import de.fenbetia.dc.commons.api.driver.Operation;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class TimingProvider implements ITimingProvider {

    private static final Timing DEFAULT = new Timing();

    @Getter
    @Setter
    public static class Timing {
        /**
         * Milliseconds.
         */
        private long gap;
        private int timeout = 1000;
        private final Map<Operation, Long> gaps = new HashMap<>();
        private final Map<Operation, Integer> timeouts = new HashMap<>();
    }

    @Override
    public long getGap(DeviceProfile profile, Operation operation) {
        Timing timing = timing(profile);
        return timing.getGaps().getOrDefault(operation, timing.getGap());
    }

    @Override
    public int getTimeout(DeviceProfile profile, Operation operation) {
        Timing timing = timing(profile);
        return timing.getTimeouts().getOrDefault(operation, timing.getTimeout());
    }

    private static Timing timing(DeviceProfile profile) {
        return profile instanceof AbpmDeviceProfile abpm && abpm.getTiming() != null ? abpm.getTiming() : DEFAULT;
    }
}
