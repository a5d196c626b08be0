/*
 * Describes the outcome of a recording operation received as JSON. It holds a return code,
 * optional exception details, a nested recording file result and an optional EDF conversion
 * result, and it is bound to ECGDeviceInformation through the generic Recording base. Whether the
 * operation failed is decided by hasException, which looks only at exceptionType, not at
 * returnCode.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.fenbetia.dc.commons.api.domain.Recording;

import org.apache.commons.lang3.StringUtils;

public class ECGRecording extends Recording<ECGDeviceInformation> {

    @JsonProperty("ReturnCode")
    private int returnCode;

    @JsonProperty("ExceptionType")
    private String exceptionType;

    @JsonProperty("ExceptionMessage")
    private String exceptionMessage;

    /**
     * Starts as an empty RecordingResult, so getRecording is non-null unless the JSON or
     * setRecording supplies null. edfConversion, in contrast, starts null, so callers must check
     * it before use.
     */
    @JsonProperty("Recording")
    private RecordingResult recording = new RecordingResult();

    @JsonProperty("EdfConversion")
    private EdfConversionResult edfConversion;


    /**
     * Adds a flag for whether recording was stopped to the destination path and MD5 it inherits.
     * The flag defaults to false when the key is absent.
     */
    public static class RecordingResult extends OperationFileResult {

        @JsonProperty("RecordingStopped")
        private boolean recordingStopped = false;

        public boolean isRecordingStopped() {
            return recordingStopped;
        }

        public void setRecordingStopped(boolean recordingStopped) {
            this.recordingStopped = recordingStopped;
        }

    }


    /**
     * Adds the source file path and its own reference token. That token is separate from the one
     * handled by setReferenceToken on the outer class.
     */
    public static class EdfConversionResult extends OperationFileResult {

        @JsonProperty("SourceFilePath")
        private String sourceFilePath;
        @JsonProperty("ReferenceToken")
        private String referenceToken;

        public String getSourceFilePath() {
            return sourceFilePath;
        }

        public void setSourceFilePath(String sourceFilePath) {
            this.sourceFilePath = sourceFilePath;
        }

        public String getReferenceToken() {
            return referenceToken;
        }

        public void setReferenceToken(String referenceToken) {
            this.referenceToken = referenceToken;
        }

    }


    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * StringUtils.isNotEmpty returns false for null and "" but true for " ", so a blank type still
     * counts as an exception. exceptionMessage and returnCode are not consulted.
     */
    public boolean hasException() {
        return StringUtils.isNotEmpty(exceptionType);
    }

    public RecordingResult getRecording() {
        return recording;
    }

    public void setRecording(RecordingResult recording) {
        this.recording = recording;
    }

    public EdfConversionResult getEdfConversion() {
        return edfConversion;
    }

    /**
     * Overridden only to attach the "ReferenceToken" JSON key, so that Jackson writes that key
     * into the base class token. The value is passed to super unchanged.
     */
    @Override
    @JsonProperty("ReferenceToken")
    public void setReferenceToken(String referenceToken) {
        super.setReferenceToken(referenceToken);
    }

    public void setEdfConversion(EdfConversionResult edfConversion) {
        this.edfConversion = edfConversion;
    }

}
