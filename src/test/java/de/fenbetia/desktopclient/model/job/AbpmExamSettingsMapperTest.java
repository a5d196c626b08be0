/*
 * Maps ABPM settings with only the first sleep hour set and renders each protocol interval as
 * start-end hours. Sleep runs from that hour to 7 hours later, and the following intervals begin 8
 * hours after it, all taken modulo 24.
 */
package de.fenbetia.desktopclient.model.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

class AbpmExamSettingsMapperTest {

    /**
     * Only the sleep start is set and the job has just an id, so the hours follow from that one
     * value.
     */
    private static List<String> hours(int sleepStart) {
        var settings = AbpmExamSettings.builder().startOfFirstSleepIntervalHour(sleepStart).build();
        var job = Job.builder().id("job").build();
        return new AbpmExamSettingsMapperImpl().toDC(job, settings).getProtocol().getIntervals().stream()
                .map(interval -> interval.getStartHour() + "-" + interval.getEndHour()).toList();
    }

    @Test
    void intervalHoursWrapAroundMidnight() {
        // For 22, the sleep interval ends at 22+7=29, which wraps to 5, and the next interval
        // starts at 22+8=30, which wraps to 6. For 15, the sleep interval ends at 22 and the next
        // starts at 23.
        assertEquals(List.of("6-6", "7-7", "8-21", "22-5"), hours(22));
        assertEquals(List.of("8-8", "9-9", "10-23", "0-7"), hours(0));
        assertEquals(List.of("23-23", "0-0", "1-14", "15-22"), hours(15));
    }
}
