/*
 * Holds one imported recording: the device events, when the import started and finished, the
 * connection type, a reference token and device information typed by the adapter's
 * AbstractDeviceInformation subtype. It is a plain mutable bean with no validation, so each setter
 * overwrites its field and each getter returns the stored reference.
 */
package de.fenbetia.dc.commons.api.domain;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class Recording<I extends AbstractDeviceInformation> {
  private String referenceToken;
  /**
   * Starts as an empty ArrayList, so getEvents returns a non-null list unless setEvents was given
   * null. The live list is returned, so callers that add to it change this recording.
   */
  private List<RecordingEvent> events = new ArrayList<>();
  /**
   * importedAt and importFinishedAt are set separately, and nothing here checks that the finish
   * time follows the import time or that either is set.
   */
  private LocalDateTime importedAt;
  private LocalDateTime importFinishedAt;
  private String connectionType;
  private I deviceInformation;

  /**
   * Gets all the events of the recording
   *
   * @return list of events (default empty list)
   */
  public List<RecordingEvent> getEvents() {
    return events;
  }

  public void setEvents(List<RecordingEvent> events) {
    // Stores the given reference as is, without copying and without a null check.
    this.events = events;
  }

  /**
   * Connection specific connection information of the recording
   */
  public I getDeviceInformation() {
    return deviceInformation;
  }

  public void setDeviceInformation(I deviceInformation) {
    this.deviceInformation = deviceInformation;
  }

  /**
   * @return date and time when the recording was imported.
   */
  public LocalDateTime getImportedAt() {
    return importedAt;
  }

  public void setImportedAt(LocalDateTime importedAt) {
    this.importedAt = importedAt;
  }

  /**
   * @return type of the connection (e.g. bluetooth, usb, serial port, ip, ...)
   */
  public String getConnectionType() {
    return connectionType;
  }

  public void setConnectionType(String connectionType) {
    this.connectionType = connectionType;
  }

  public LocalDateTime getImportFinishedAt() {
    return importFinishedAt;
  }

  public void setImportFinishedAt(LocalDateTime importFinishedAt) {
    this.importFinishedAt = importFinishedAt;
  }

  /**
   * Reference token for the recording.
   *
   * @return reference token
   */
  public String getReferenceToken() {
    return referenceToken;
  }

  public void setReferenceToken(String referenceToken) {
    this.referenceToken = referenceToken;
  }
}
