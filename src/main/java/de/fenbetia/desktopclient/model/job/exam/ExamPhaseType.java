/*
 * Kinds of examination phase, persisted by name inside ExamPhase.
 */
package de.fenbetia.desktopclient.model.job.exam;

public enum ExamPhaseType {
    AWAKE,
    ASLEEP,
    RECORDING
}
