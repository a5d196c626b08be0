/*
 * Concrete ABPM mapper; every method comes from the interface's default bodies.
 */
package de.fenbetia.desktopclient.model.job;

public class AbpmExamSettingsMapperImpl implements AbpmExamSettingsMapper {}
