/*
 * Empty header model for the report layout.
 */
package de.fenbetia.desktopclient.core.report.jte.components.header;

@SuppressWarnings({"ClassCanBeRecord", "unused"})
public class Header {
}
