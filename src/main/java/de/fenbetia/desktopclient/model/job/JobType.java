/*
 * Distinguishes the two kinds of job, ABPM and ECG.
 */
package de.fenbetia.desktopclient.model.job;

public enum JobType {
    ABPM, ECG
}
