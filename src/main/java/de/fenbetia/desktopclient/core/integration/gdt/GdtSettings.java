/*
 * Holds the GDT exchange settings as one immutable value embedded in the client configuration.
 * Instances come from the Lombok super-builder, which Jackson uses too, so a field missing from
 * the JSON keeps its @Builder.Default value; changes go through toBuilder(). The two comparison
 * signatures are the keys that decide when the import watcher or the export poll timer restarts.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.entity.permission.AccessControl;
import de.fenbetia.rx.state.IEntity;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

@SuperBuilder(toBuilder = true)
@Jacksonized
@Getter
@EqualsAndHashCode
@Embeddable
public class GdtSettings implements Serializable, IEntity {

    /**
     * Fixed id: there is exactly one GDT settings object, the one in the client configuration.
     */
    public static final String GDT_SETTINGS_ID = "gdtSettings";

    /**
     * Java charset name used when an import file carries no field 9206, and for export files; one
     * of the names in GdtField.GdtEncoding.
     */
    @AccessControl
    @Builder.Default
    private final String encoding = GdtField.GdtEncoding.IBM_437.getCharsetName();

    @AccessControl
    private final String importDirectory;

    @AccessControl
    private final String exportDirectory;

    /**
     * Exact, case-sensitive name of the file the practice system writes into the import directory.
     */
    @AccessControl
    private final String importFileName;

    /**
     * Base name without ".gdt"; the export writes "<base>.gdt" or "<base>.NNN".
     */
    @AccessControl
    private final String exportFileName;

    @AccessControl
    private final boolean includeFindingsInGdt;

    @AccessControl
    private final boolean numberedExport;

    /**
     * Milliseconds between two polls of the import directory.
     */
    @Builder.Default
    @Transient
    @AccessControl
    private final long importDirectoryPollingInterval = 1000L;

    /**
     * Value written into field 9218.
     */
    @Builder.Default
    private final String gdtVersion = "02.10";

    /**
     * A missing mandatory field makes an import file invalid.
     */
    @Builder.Default
    private final ImmutableList<GdtField> mandatoryFields = ImmutableList.copyOf(
            Arrays.stream(GdtField.values()).filter(GdtField::isMandatory).toList());

    /**
     * A missing important field is only reported as a warning.
     */
    @Builder.Default
    private final ImmutableList<GdtField> importantFields =
            ImmutableList.of(GdtField.FK_3110, GdtField.FK_3622, GdtField.FK_3623, GdtField.FK_8402);

    /**
     * How long the oldest export file may lie uncollected before the job gets an issue.
     */
    @Builder.Default
    @Transient
    private final Duration exportFileNotCollectedAlertDelay = Duration.ofMinutes(15);

    @Builder.Default
    @Transient
    private final Duration pollJobListForExportInitialDelay = Duration.ofSeconds(5);

    @Builder.Default
    @Transient
    private final Duration pollJobListForExportInterval = Duration.ofSeconds(30);

    @JsonIgnore
    @Override
    public String getId() {
        return GDT_SETTINGS_ID;
    }

    /**
     * Name of the export file in single-file mode, "<base>.gdt".
     */
    public String sequentialExportFileName() {
        return GdtExportFileNaming.sequentialFileName(exportFileName);
    }

    /**
     * Everything the import path reads; Arrays.asList because values may be null.
     */
    public List<Object> comparisonSignatureImport() {
        return Arrays.asList(importDirectory, importFileName, importDirectoryPollingInterval, encoding,
                mandatoryFields, importantFields);
    }

    public List<Object> comparisonSignaturePollExport() {
        return Arrays.asList(pollJobListForExportInitialDelay, pollJobListForExportInterval);
    }
}
