/*
 * Keeps workspace settings, such as table sort order and job list section expansion, in step
 * between the store and persistent storage. setup registers four effects. The first loads settings
 * after the installation configuration is loaded, and the second persists every update action and
 * reports success or failure with its own action. The other two read the current settings from the
 * store through SELECT_SETTINGS and derive new settings via with. They dispatch the result as a
 * WorkspaceSettingsUpdateAction, which the persist effect then saves. Because the change effects
 * use withLatestFrom, they drop change actions until the settings stream has emitted.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.WorkspaceSettingsState;
import de.fenbetia.desktopclient.configuration.WorkspaceSettingsStore;
import de.fenbetia.desktopclient.configuration.actions.InstallationConfigurationLoadedAction;
import de.fenbetia.desktopclient.configuration.actions.JobListUpdateConfigurationAction;
import de.fenbetia.desktopclient.configuration.actions.TableSortConfigurationUpdateAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsLoadedAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsUpdateAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsUpdateFailureAction;
import de.fenbetia.desktopclient.configuration.actions.WorkspaceSettingsUpdateSuccessAction;
import de.fenbetia.desktopclient.model.configuration.SectionExpansionConfiguration;
import de.fenbetia.desktopclient.model.configuration.SortConfiguration;
import de.fenbetia.desktopclient.model.configuration.WorkspaceSettings;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.state.Selectors;
import de.fenbetia.rx.state.TypedSelector;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effect-Komponente für die Workspace-Einstellungen.
 * <p>
 * Läd beim Ausführen von {@link InstallationConfigurationLoadedAction} die Workspace-Einstellungen über
 * {@link WorkspaceSettingsStore} und sorgt zudem dafür, dass nachfolgende Änderungen persistiert werden.
 */
@Component
public class WorkspaceSettingsEffects extends EffectCreator {

  // ========================================================================
  // Constants
  // ========================================================================
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceSettingsEffects.class);
  /**
   * Narrows WorkspaceSettingsState to its settings; being static, the same selector instance
   * serves both change effects.
   */
  private static final TypedSelector<WorkspaceSettingsState, WorkspaceSettings> SELECT_SETTINGS = Selectors
      .createSelector(
          WorkspaceSettingsState.class,
          WorkspaceSettingsState::getSettings);

  // ========================================================================
  // Properties
  // ========================================================================
  private final WorkspaceSettingsStore workspaceSettingsStore;

  // ========================================================================
  // Constructor
  // ========================================================================
  /**
   * Erstellt eine neue Instanz von WorkspaceSettingsEffects.
   *
   * @param store                 der globale Store
   * @param workspaceSettingsStore Store für Persistenz der Workspace-Einstellungen
   */
  public WorkspaceSettingsEffects(Store store, WorkspaceSettingsStore workspaceSettingsStore) {
    super(store);
    this.workspaceSettingsStore = workspaceSettingsStore;
  }

  // ========================================================================
  // Extended Methods
  // ========================================================================
  /**
   * Richtet alle relevanten Effects für WorkspaceSettings ein.
   * <ul>
   *     <li>Lädt die Einstellungen nach {@link InstallationConfigurationLoadedAction}.</li>
   *     <li>Speichert Änderungen über {@link WorkspaceSettingsStore}.</li>
   *     <li>Aktualisiert die Tabellen-Sortierkonfiguration bei {@link TableSortConfigurationUpdateAction}.</li>
   *     <li>Aktualisiert die Abschnittskonfiguration bei {@link JobListUpdateConfigurationAction}.</li>
   * </ul>
   */
  @Override
  @PostConstruct
  public void setup() {
    createEffect("Load WorkspaceSettings on startup", () -> this.actions$
        .ofType(InstallationConfigurationLoadedAction.class)
        .map(action -> {
          // load runs synchronously in map and, unlike save below, is not wrapped in try, so an
          // exception here is not converted into a failure action.
          WorkspaceSettings settings = this.workspaceSettingsStore.load();
          return new WorkspaceSettingsLoadedAction(settings).followingOn(action);
        }));

    createEffect("Persist WorkspaceSettings", () -> this.actions$
        .ofType(WorkspaceSettingsUpdateAction.class)
        .flatMap(action -> {
          WorkspaceSettings settings = action.getEntity();
          try {
            // save is synchronous; when it returns normally, the success action carries the same
            // settings object that was passed to save.
            this.workspaceSettingsStore.save(settings);
            return Observable.just(new WorkspaceSettingsUpdateSuccessAction(settings).followingOn(action));
          } catch (Exception e) {
            LOGGER.error("Could not persist WorkspaceSettings", e);
            // The failure action keeps the settings that could not be saved and only the
            // exception's message, which is null for exceptions created without one.
            return Observable.just(new WorkspaceSettingsUpdateFailureAction(settings, e.getMessage()).followingOn(
                action));
          }
        }));

    createEffect("TableSortConfiguration Update", () -> {
      // Fetched per effect factory; withLatestFrom pairs each sort change with the most recent
      // settings from the store and drops changes arriving before the first emission.
      Observable<WorkspaceSettings> settings$ = this.store.select(SELECT_SETTINGS);
      return this.actions$.ofType(TableSortConfigurationUpdateAction.class)
          .withLatestFrom(settings$, Pair::of)
          .map(pair -> {
            WorkspaceSettings current = pair.getRight();
            TableSortConfigurationUpdateAction action = pair.getLeft();
            // updateFor receives the changed table's id, sort column and sort direction id;
            // everything else it works on comes from the current sort configuration in the store.
            SortConfiguration updatedSort = current
                .getSortConfiguration()
                .updateFor(
                    action.tableSortConfiguration.getId(),
                    action.tableSortConfiguration.getSortColumn(),
                    action.tableSortConfiguration.getSortDirectionId()
                );
            // The result is not saved directly but dispatched as an update action, so the persist
            // effect handles saving and failure reporting for every change in one place.
            WorkspaceSettings updated = current.with(settings -> settings.sortConfiguration(updatedSort));
            return new WorkspaceSettingsUpdateAction(updated).followingOn(action);
          });
    });

    // Same pattern as the sort effect, applied to the expansion state of job list sections.
    createEffect("JobListSectionConfiguration Update", () -> {
      Observable<WorkspaceSettings> settings$ = this.store.select(SELECT_SETTINGS);
      return this.actions$.ofType(JobListUpdateConfigurationAction.class)
          .withLatestFrom(settings$, Pair::of)
          .map(pair -> {
            WorkspaceSettings current = pair.getRight();
            JobListUpdateConfigurationAction action = pair.getLeft();
            // updateFor receives the section id and its expanded flag; the other sections come
            // from the current expansion configuration.
            SectionExpansionConfiguration updatedSections = current.getSectionExpansionConfiguration()
                .updateFor(
                    action.jobListSectionConfiguration.getId(),
                    action.jobListSectionConfiguration.isExpanded()
                );
            // Only the section expansion configuration is passed to the settings builder here; the
            // sort configuration is not touched by this effect.
            WorkspaceSettings updated = current.with(settings -> settings.sectionExpansionConfiguration(updatedSections));
            // Routed through the same update action as sort changes, so both kinds of change are
            // persisted by the single persist effect.
            return new WorkspaceSettingsUpdateAction(updated).followingOn(action);
          });
    });
  }
}
