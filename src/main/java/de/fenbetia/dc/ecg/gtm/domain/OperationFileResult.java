/*
 * Extends OperationResult with the destination file path and an MD5 string. It is the base of both
 * nested result classes in ECGRecording.
 */
package de.fenbetia.dc.ecg.gtm.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OperationFileResult extends OperationResult {

    @JsonProperty("DestinationFilePath")
    private String destinationFilePath;

    /**
     * Kept as received text. No checksum is computed or checked in this class.
     */
    @JsonProperty("MD5")
    private String md5;

    public String getDestinationFilePath() {
        return destinationFilePath;
    }

    public void setDestinationFilePath(String destinationFilePath) {
        this.destinationFilePath = destinationFilePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

}
