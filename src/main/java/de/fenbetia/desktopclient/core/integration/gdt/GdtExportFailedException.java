/*
 * Checked exception signalling that a GDT export did not complete, optionally carrying the
 * underlying cause.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

public class GdtExportFailedException extends Exception {

  public GdtExportFailedException(String message) {
    super(message);
  }

  public GdtExportFailedException(String message, Throwable t) {
    super(message, t);
  }
}
