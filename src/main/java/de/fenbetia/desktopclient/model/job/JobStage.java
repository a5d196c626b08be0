/*
 * Lists the stages of a job, from creation through to completion.
 */
package de.fenbetia.desktopclient.model.job;

public enum JobStage {
    CREATE,
    CREATE_FROM_MEASUREMENTS,
    READY_FOR_ASSIGNMENT,
    DEVICE_PREPARED,
    RESULT_PROCEESSING,
    WAITING_FOR_REPORT,
    READY_FOR_VALIDATION,
    COMPLETED
}
