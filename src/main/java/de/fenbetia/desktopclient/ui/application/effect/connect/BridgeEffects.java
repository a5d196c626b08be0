/*
 * After construction, registers an effect that forwards store actions to the web UI through
 * ApplicationConnector.
 */
package de.fenbetia.desktopclient.ui.application.effect.connect;

import de.fenbetia.desktopclient.ui.application.ApplicationSelectors;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.SharedAction;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.functions.BiFunction;

import org.apache.commons.lang3.tuple.Pair;

@Component
public class BridgeEffects extends EffectCreator {

	private final ApplicationConnector connector;
	private final Store store;

	public BridgeEffects(Store store, ApplicationConnector connector) {
		super(store);
		this.store = store;
		this.connector = connector;
	}

	/**
	 * withLatestFrom pairs each action with the latest browserCrashed value, so actions are
	 * dropped until that selector has emitted once. ignoreElements means the effect itself never
	 * emits anything back into the store.
	 */
	@Override
	@PostConstruct
	public void setup() {
		// Forward only actions that did not come from JS, and only while the browser has not crashed
		createEffect("Dispatch ApplicationAction via ApplicationConnector",
				() -> actions$.ofType(SharedAction.class)
						.filter(action -> !action.incoming)
						.withLatestFrom(store.select(ApplicationSelectors.selectBrowserCrashed),
								(BiFunction<SharedAction, Boolean, Pair>) Pair::of)
						.filter(entry -> !(Boolean) entry.getRight())
						.doOnNext(data -> connector.dispatch((SharedAction) data.getLeft()))
						.ignoreElements().toObservable());
	}
}
