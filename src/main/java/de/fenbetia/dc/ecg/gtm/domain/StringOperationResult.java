/*
 * Wrapper answer whose payload is one string under the key "Result" (version, device list,
 * recorder data as nested JSON text).
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StringOperationResult extends OperationResult {

    @JsonProperty("Result")
    private String result;

    public String getResult() {
        return result;
    }
}
