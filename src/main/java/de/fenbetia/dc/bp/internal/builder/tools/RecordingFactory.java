/*
 * Builds a new AbpmRecording from a device connection, copying its connection type name, device
 * information and reference token, and stamping the import time.
 */
package de.fenbetia.dc.bp.internal.builder.tools;

import de.fenbetia.dc.bp.domain.AbpmDeviceInformation;
import de.fenbetia.dc.bp.domain.AbpmRecording;
import de.fenbetia.dc.bp.internal.IEMMobDeviceConnection;

import java.time.LocalDateTime;

public class RecordingFactory {

	private RecordingFactory() {
	}

	public static AbpmRecording create(IEMMobDeviceConnection deviceConnection) {
		AbpmRecording recording = new AbpmRecording();
		recording.setConnectionType(deviceConnection.getConnectionType().name());
		// The cast requires the connection's device information to be an AbpmDeviceInformation;
		// any other type fails with ClassCastException.
		recording.setDeviceInformation((AbpmDeviceInformation) deviceConnection.getDeviceInformation());
		recording.setReferenceToken(deviceConnection.getDeviceInformation().getReferenceToken());
		// Local clock time with no zone, taken when the recording is built.
		recording.setImportedAt(LocalDateTime.now());
		return recording;
	}
}
