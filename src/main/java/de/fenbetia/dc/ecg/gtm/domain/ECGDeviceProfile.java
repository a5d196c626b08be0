/*
 * Binds the generic DeviceProfile to GetemedECGDriver and adds no members.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import de.fenbetia.dc.commons.api.DeviceProfile;
import de.fenbetia.dc.ecg.gtm.GetemedECGDriver;

public class ECGDeviceProfile extends DeviceProfile<GetemedECGDriver> {
}
