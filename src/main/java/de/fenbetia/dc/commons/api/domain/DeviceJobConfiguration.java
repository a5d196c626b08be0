/*
 * What a device needs to know of a job before a recording; the identifier is the job id, which the
 * device keeps as its patient key (reference token).
 */
package de.fenbetia.dc.commons.api.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceJobConfiguration {

    @JsonProperty("Identifier")
    private String identifier;
}
