/*
 * Collects the reply of one command from the bytes a serial port delivers. prepare is called
 * before the command is written; isFinished completes when the reply is complete.
 */
package de.fenbetia.dc.commons.internal;

import java.util.concurrent.Future;

public interface ISerialPortReader {

    void prepare(ICommand command, ICommunicationJob job);

    Future<?> isFinished();

    void received(byte[] data);
}
