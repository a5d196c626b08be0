/*
 * Bundles header and footer models for the report template.
 */
package de.fenbetia.desktopclient.core.report.jte.components.layout;

import de.fenbetia.desktopclient.core.report.jte.components.footer.Footer;
import de.fenbetia.desktopclient.core.report.jte.components.header.Header;

public record Layout(Header header, Footer footer) {
}
