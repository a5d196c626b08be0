/*
 * Job configuration of an ABPM device: the measurement protocol to program.
 */
package de.fenbetia.dc.bp.domain;

import de.fenbetia.dc.commons.api.domain.DeviceJobConfiguration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AbpmDeviceJobConfiguration extends DeviceJobConfiguration {

    private Protocol protocol;
}
