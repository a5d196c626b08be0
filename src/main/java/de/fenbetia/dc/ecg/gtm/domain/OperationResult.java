/*
 * Base of every JSON answer of the native wrapper: a return code and optional exception details.
 * Whether the operation failed is decided by hasException, which, as in ECGRecording, looks only
 * at exceptionType, not at returnCode.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class OperationResult {

    @JsonProperty("ReturnCode")
    private int returnCode;

    @JsonProperty("ExceptionType")
    private String exceptionType;

    @JsonProperty("ExceptionMessage")
    private String exceptionMessage;

    public int getReturnCode() {
        return returnCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public boolean hasException() {
        return StringUtils.isNotEmpty(exceptionType);
    }
}
