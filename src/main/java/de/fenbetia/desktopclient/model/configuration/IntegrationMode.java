/*
 * The integration kinds a client configuration can have active.
 */
package de.fenbetia.desktopclient.model.configuration;

public enum IntegrationMode {
	GDT,
	HL7
}
