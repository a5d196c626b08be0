/*
 * Signed request for the pulse wave data of one measurement. The payload is the position of the
 * measurement in the dump and the number of measurements without pulse wave data before it, two
 * bytes each.
 */
package de.fenbetia.dc.bp.internal.builder.conversion;

import de.fenbetia.dc.bp.internal.builder.Frames;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

public class SinglePwaMeasurementConversionPolicy extends HashedCommandChecksumConversionPolicy {

    public SinglePwaMeasurementConversionPolicy(int length) {
        super(length);
    }

    @Override
    protected byte[] payload(ICommunicationJob job) {
        byte[] payload = new byte[4];
        Frames.putU16(payload, 0, (Integer) job.getJobAttribute("CURRENT_MEASUREMENT_INDEX"));
        Frames.putU16(payload, 2, (Integer) job.getJobAttribute("NO_PWA_MEASUREMENT_COUNTER"));
        return payload;
    }
}
