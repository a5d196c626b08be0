/*
 * Wrapper answer whose payload is one boolean under the key "Result" (open, clear, prepare).
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BoolOperationResult extends OperationResult {

    @JsonProperty("Result")
    private boolean result;

    public boolean isResult() {
        return result;
    }
}
