/*
 * An unchecked error raised by device communication that carries a required ERROR code and,
 * optionally, the ICommunicationJob that failed. The device information and a read-only context
 * map can be attached afterwards through the fluent with-methods. The constructors decide which of
 * message, cause and job are filled. withDeviceInformation and withContext change this instance
 * and return it, so they can be chained in a throw expression.
 */
package de.fenbetia.dc.commons.api.exception;

import de.fenbetia.dc.commons.api.AbstractDeviceInformation;
import de.fenbetia.dc.commons.internal.ICommunicationJob;

import java.util.Collections;
import java.util.Map;

public class CommunicationException extends RuntimeException {

  /**
   * The job, device information and context are transient, so Java serialization drops them and
   * keeps only the code, message and cause.
   */
  private transient ICommunicationJob job;
  private transient AbstractDeviceInformation<?> deviceInformation;
  private transient Map<String, Object> context;
  /**
   * Every constructor sets this final field, but none checks it, so a null passed in stays null.
   */
  private final ERROR code;

  public CommunicationException(ERROR code) {
    this.code = code;
  }

  public CommunicationException(ERROR code, String message) {
    super(message);
    this.code = code;
  }

  public CommunicationException(ERROR code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public CommunicationException(ERROR code, ICommunicationJob job, String message) {
    super(message);
    this.job = job;
    this.code = code;
  }

  /**
   * super(cause) makes Throwable derive the message from the cause's toString. The parameter is
   * named type but is stored as the code.
   */
  public CommunicationException(ERROR type, ICommunicationJob job, Throwable cause) {
    super(cause);
    this.job = job;
    this.code = type;
  }

  public CommunicationException(ERROR type, ICommunicationJob job, String message, Throwable cause) {
    super(message, cause);
    this.job = job;
    this.code = type;
  }

  public ERROR getCode() {
    return code;
  }

  public ICommunicationJob getJob() {
    return job;
  }

  public AbstractDeviceInformation<?> getDeviceInformation() {
    return deviceInformation;
  }

  public CommunicationException withDeviceInformation(AbstractDeviceInformation<?> deviceInformation) {
    this.deviceInformation = deviceInformation;
    return this;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  public CommunicationException withContext(Map<String, Object> context) {
    // unmodifiableMap wraps the map without copying it: callers cannot change it through
    // getContext, but later changes to the passed map still show through. Passing null clears the
    // context.
    this.context = context != null ? Collections.unmodifiableMap(context) : null;
    return this;
  }

  /**
   * The numeric codes are grouped by thousands: 1xxx for device state, 2xxx for job data, 3xxx for
   * communication, 4xxx for hardware, 5xxx for connection, 6xxx for input and 9xxx for unknown
   * errors.
   */
  public enum ERROR {

    DEVICE_HAS_TO_BE_CLEARED(1000, "Device action clear has to be performed before intended action can be performed."),
    DEVICE_PREPARATION_FAILED(1001, "Device preparation failed."),
    DEVICE_BUSY(1002, "Device is busy. No exclusive access granted."),
    JOB_DATA_VALIDATION_FAILED(2000, "Job data invalid. See details."),
    JOB_DATA_CONVERSION_FAILED(2001, "Job data invalid. Conversion failed."),
    COMMUNICATION_TIMEOUT(3001, "Communication timed out."),
    COMMUNICATION_INVALID_RESPONSE_DATA(3002, "Communication invalid response data."),
    COMMUNICATION_GENERAL_ERROR(3003, "Communication general error."),
    HARDWARE_ERROR(4001, "Hardware error."),
    CONNECTION_LOST(5001, "Connection lost."),
    INPUT_DATA_INVALID(6000, "Input data is invalid."),
    GENERAL_UNKNOWN_ERROR(9001, "Unknown error.");

    /**
     * These fields are package-private and have no getters, so code outside this package cannot
     * read them.
     */
    int code;
    String description;

    ERROR(int code, String description) {
      this.code = code;
      this.description = description;
    }
  }

}
