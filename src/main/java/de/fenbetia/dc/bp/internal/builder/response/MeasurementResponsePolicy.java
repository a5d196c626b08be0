/*
 * Converts one record of the measurement dump (laid out like a one-block reply) into an event:
 * index, time, systolic, diastolic and mean pressure, heart rate, return code, supply voltage and,
 * for pulse wave records of PWA capable devices, amplification and battery voltage. Records with a
 * measurement or a measurement error become BPMeasurements, all others plain RecordingEvents.
 */
package de.fenbetia.dc.bp.internal.builder.response;

import de.fenbetia.dc.bp.domain.AbpmDeviceProfile;
import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.api.domain.BPMeasurement;
import de.fenbetia.dc.commons.api.domain.RecordingEvent;
import de.fenbetia.dc.commons.api.domain.ReturnCode;
import de.fenbetia.dc.commons.internal.ICommand;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.Set;

public class MeasurementResponsePolicy extends AbstractResponsePolicy {

    /**
     * Return codes whose record carries the pulse wave fields (amplification and battery bytes);
     * they are read only on PWA capable devices.
     */
    private static final Set<Integer> PWA = Set.of(123, 124, 130, 230, 231, 232, 233, 234, 235, 236, 253);
    /**
     * Return codes for which pressure values are present; 0 is included, so a plain record with
     * code 0 becomes a BPMeasurement.
     */
    private static final Set<Integer> MEASUREMENT = Set.of(0, 100, 101, 102, 105, 106, 123, 125, 130, 230, 231,
                                                           232, 235, 236, 253);
    /**
     * Codes outside 1 to 99 in this set are typed USER_ACTION; all other codes outside 1 to 99,
     * including 0, become SOFTWARE_ACTION.
     */
    private static final Set<Integer> USER_ACTION = Set.of(100, 101, 103, 104, 123, 124, 125, 230, 231, 253);

    @Override
    protected Object convert(byte[] response, ICommunicationJob job) {
        // Delegates with a null command, since processWithoutValidation never reads it.
        return processWithoutValidation(null, response, job);
    }

    /**
     * Runs no validator, unlike process. Offsets are absolute in the record: index at 3, time from
     * 5, systolic 11, diastolic 13, mean 15, heart rate 17, return code 18, voltage 20, pulse wave
     * fields 22 and 23.
     */
    public RecordingEvent processWithoutValidation(ICommand command, byte[] record, ICommunicationJob job) {
        ReturnCode returnCode = returnCode(Frames.u16(record, 18));
        RecordingEvent event;
        // Error codes 1 to 99 also give a BPMeasurement, so e.g. code 5 reads the pressure bytes
        // although it is not in MEASUREMENT.
        if (returnCode.isMeasurementPresent() || returnCode.getType() == ReturnCode.TYPE.ERROR) {
            BPMeasurement measurement = new BPMeasurement();
            measurement.setSys(Frames.u16(record, 11));
            measurement.setDias(Frames.u16(record, 13));
            measurement.setMap(Frames.u16(record, 15));
            measurement.setHr(record[17] & 0xFF);
            // isPwaRelated is checked first, so the profile is cast only for PWA codes; a profile
            // that is not an AbpmDeviceProfile then throws ClassCastException.
            if (returnCode.isPwaRelated() && ((AbpmDeviceProfile) job.getDeviceProfile()).isPwaCapable()) {
                BPMeasurement.PWA pwa = new BPMeasurement.PWA();
                pwa.setAmp(record[22] & 0xFF);
                // The raw byte is divided by 50, e.g. 200 gives 4.0.
                pwa.setBattery((record[23] & 0xFF) / 50f);
                measurement.setPwa(pwa);
            }
            event = measurement;
        } else {
            event = new RecordingEvent();
        }
        // Index, time, return code and voltage are set for both kinds of event.
        event.setIndex(Frames.u16(record, Frames.DATA));
        event.setTimestamp(Frames.dateTime(record, 5));
        event.setReturnCode(returnCode);
        // The two bytes are divided by 1000, e.g. 3700 gives 3.7.
        event.setVoltage(Frames.u16(record, 20) / 1000f);
        return event;
    }

    private static ReturnCode returnCode(int code) {
        ReturnCode returnCode = new ReturnCode();
        returnCode.setCode(code);
        returnCode.setPwaRelated(PWA.contains(code));
        returnCode.setMeasurementPresent(MEASUREMENT.contains(code));
        // The 1 to 99 range wins over the set, e.g. 5 is ERROR, 123 USER_ACTION, 102 and 0
        // SOFTWARE_ACTION.
        returnCode.setType(code > 0 && code < 100 ? ReturnCode.TYPE.ERROR
                : USER_ACTION.contains(code) ? ReturnCode.TYPE.USER_ACTION : ReturnCode.TYPE.SOFTWARE_ACTION);
        return returnCode;
    }
}
