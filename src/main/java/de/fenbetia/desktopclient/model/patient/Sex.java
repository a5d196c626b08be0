/*
 * Patient sex. UNDEFINED also covers any unknown code coming from the external format.
 */
package de.fenbetia.desktopclient.model.patient;

public enum Sex {
    UNDEFINED,
    MALE,
    FEMALE,
}
