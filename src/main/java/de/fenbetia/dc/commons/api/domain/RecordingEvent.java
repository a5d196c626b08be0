/*
 * One stored event of a recording: its index on the device, return code, supply voltage and time.
 */
package de.fenbetia.dc.commons.api.domain;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RecordingEvent {

    private Integer index;
    private ReturnCode returnCode;
    private Float voltage;
    private LocalDateTime timestamp;
}
