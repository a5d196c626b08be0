/*
 * Embeddable, immutable GDT file value that also records when the latest export ran and which
 * installation performed it. Instances come from the Lombok super-builder, and Jackson rebuilds
 * them from JSON through that same builder.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import jakarta.persistence.Embeddable;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@SuperBuilder(toBuilder = true)
@JsonDeserialize(builder = GdtExportFile.GdtExportFileBuilderImpl.class)
@Getter
@Embeddable
public class GdtExportFile extends GdtFile {

  /**
   * Identifier of the installation that wrote the latest export, as given to the builder.
   */
  private final String latestExportInstallationId;

  private final LocalDateTime latestExportPerformedAt;

  /**
   * The empty prefix lets Jackson map JSON property names straight onto the builder's methods of
   * the same name before calling build.
   */
  @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
  static final class GdtExportFileBuilderImpl extends GdtExportFileBuilder<GdtExportFile, GdtExportFileBuilderImpl> {
  }
}
