/*
 * A blood pressure event with its values in mmHg and bpm. pwa is null unless the measurement is a
 * pulse wave analysis measurement of a PWA capable device.
 */
package de.fenbetia.dc.commons.api.domain;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BPMeasurement extends RecordingEvent {

    private Integer sys;
    private Integer dias;
    private Integer map;
    private Integer hr;
    private PWA pwa;

    /**
     * Pulse wave data: the raw ADC samples (read separately), the battery voltage and the
     * amplification used while recording them.
     */
    @Getter
    @Setter
    public static class PWA {
        private byte[] pwaADC;
        private Float battery;
        private int amp;
    }
}
