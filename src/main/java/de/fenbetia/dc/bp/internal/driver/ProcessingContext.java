/*
 * State while the records of a measurement dump are processed: the dump job, the connection, the
 * position of the current record (from 0) and how many records without pulse wave data came so far.
 */
package de.fenbetia.dc.bp.internal.driver;

import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;
import de.fenbetia.dc.bp.internal.flow.CommunicationJob;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ProcessingContext {

    private final CommunicationJob parent;
    private final IEMMobDeviceConnection deviceConnection;
    private int currentMeasurementIndex;
    private int noPWACounter;

    public void incCurrentMeasurementIndex() {
        currentMeasurementIndex++;
    }

    public void incNoPwaCounter() {
        noPWACounter++;
    }
}
