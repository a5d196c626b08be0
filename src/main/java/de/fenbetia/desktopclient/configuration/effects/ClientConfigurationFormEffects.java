/*
 * Turns each request to open the client configuration form into a show action that carries the
 * current configuration and the dialog settings. The single effect registered in setup pairs every
 * request action with the latest value of the store's configuration selector. It then runs only
 * the flow-path and writability check of the validator on that configuration, not the full
 * validation. The check result decides whether the dialog may be closed. The outgoing show action
 * is chained to the request via followingOn.
 */
package de.fenbetia.desktopclient.configuration.effects;

import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.ClientConfigurationValidator;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormRequestAction;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationFormShowAction;
import de.fenbetia.desktopclient.configuration.dialog.DialogConfig;
import de.fenbetia.desktopclient.core.validation.ValidationResult;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Effekt-Komponente für die Client-Konfigurationsformulare.
 * <p>
 * Dieser Effekt reagiert auf die Aktion, die Konfigurationsmaske anzuzeigen,
 * und öffnet den Dialog mit den aktuellen Konfigurationswerten.
 */
@Component
public class ClientConfigurationFormEffects extends EffectCreator {
    // ========================================================================
    // Properties
    // ========================================================================
    private final ClientConfigurationValidator validator;

    // ========================================================================
    // Constructor
    // ========================================================================
    /**
     * Erstellt eine neue Instanz von ClientConfigurationFormEffects.
     *
     * @param store     der Haupt-Store der Anwendung
     * @param validator Validator für Client-Konfigurationen
     */
    public ClientConfigurationFormEffects(Store store, ClientConfigurationValidator validator) {
        super(store);
        // In this class the validator is used only for validateFlowPathAndWritability, never for
        // the full validate.
        this.validator = validator;
    }

    // ==========================================================================
    // Extended Lifecycle-Methods
    // ==========================================================================
    /**
     * Registriert den Effekt zum Anzeigen des Konfigurationsformulars.
     *
     * <p>Dieser Effekt reagiert auf {@link ClientConfigurationFormRequestAction} und:
     * <ul>
     *   <li>Lädt die aktuelle Client-Konfiguration aus dem Store</li>
     *   <li>Erstellt eine {@link ClientConfigurationFormShowAction} mit der Konfiguration</li>
     *   <li>Öffnet dadurch den Dialog zur Bearbeitung der Konfiguration; ist die Konfiguration
     *   nicht gültig, kann der Dialog nicht geschlossen werden</li>
     * </ul>
     */
    @Override
    @PostConstruct
    public void setup() {
        createEffect("Show client configuration form", () -> {
                    // The selector stream is fetched inside the effect factory; withLatestFrom
                    // emits nothing until config$ has produced a value, so a request arriving
                    // before any configuration is in the store is dropped, not delayed.
                    Observable<ClientConfiguration> config$ = this.store.select(ClientConfigurationSelectors.selectConfig);
                    return this.actions$.ofType(ClientConfigurationFormRequestAction.class)
                            .withLatestFrom(config$, Pair::of)
                            .map(data -> {
                                        // Pair::of puts the request action on the left and the
                                        // configuration from config$ on the right.
                                        ClientConfiguration config = data.getRight();
                                        ValidationResult validationResult =
                                                this.validator.validateFlowPathAndWritability(config);

                                        // disableClose is the inverse of validity: an invalid
                                        // result gives disableClose true, so the dialog cannot be
                                        // closed, and a valid result gives false.
                                        DialogConfig dialogConfig = DialogConfig.builder()
                                                .disableClose(!validationResult.isValid())
                                                .build();
                                        // followingOn links the show action to the request that
                                        // triggered it, taken from the left side of the pair.
                                        return new ClientConfigurationFormShowAction(config, dialogConfig)
                                                .followingOn(data.getLeft());
                                    }
                            );
                }
        );
    }
}
