/*
 * A recording read from an ABPM device.
 */
package de.fenbetia.dc.bp.domain;

import de.fenbetia.dc.commons.api.domain.Recording;

public class AbpmRecording extends Recording<AbpmDeviceInformation> {
}
