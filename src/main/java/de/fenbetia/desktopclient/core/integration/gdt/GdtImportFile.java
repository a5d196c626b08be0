/*
 * A GdtFile subtype that also records which installation imported it; toBuilder copies keep that
 * field.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@Getter
@SuperBuilder(toBuilder = true)
@Embeddable
@Jacksonized
public class GdtImportFile extends GdtFile {

    private final String importedByInstallation;

}
