/*
 * The settings of this workspace's window and job list: the last frame bounds, the table sorting,
 * the expanded sections and the timing of the job validation. Written to workspace.json with its
 * schema version, so a file already at the current version is not migrated again.
 */
package de.fenbetia.desktopclient.model.configuration;

import de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore;

import java.time.Duration;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
@Jacksonized
public class WorkspaceSettings {

    @Builder.Default
    private final int version = WorkspaceSettingsStore.CURRENT_VERSION;

    private final Integer lastFrameLocationX;
    private final Integer lastFrameLocationY;
    private final Integer lastFrameWidth;
    private final Integer lastFrameHeight;

    @Builder.Default
    private final SortConfiguration sortConfiguration = SortConfiguration.builder().build();

    @Builder.Default
    private final SectionExpansionConfiguration sectionExpansionConfiguration = SectionExpansionConfiguration.builder().build();

    private final Duration jobValidationStartDelay;
    private final Duration jobValidationInterval;

    public WorkspaceSettings with(UnaryOperator<WorkspaceSettingsBuilder> updater) {
        return updater.apply(toBuilder()).build();
    }
}
