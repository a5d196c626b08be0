/*
 * Keeps each named effect as a subscription that feeds the actions it emits back into the Store.
 * addEffects records the supplier, disposes any earlier subscription under the same key, then
 * subscribes anew; removeEffects disposes subscriptions. Both maps are plain HashMaps without
 * synchronization.
 */
package de.fenbetia.rx.effects;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectManager {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final Store store;
    /**
     * Live subscriptions by key; getEffects returns this map itself.
     */
    private final Map<String, Disposable> activeEffects = new HashMap<>();
    private final Map<String, Supplier<Observable<Action>>> effectRegistry = new HashMap<>();

    public EffectManager(Store store) {
        this.store = store;
    }

    /**
     * Returns a map of all registered effects.
     *
     * @return the mutable effect registry
     */
    public Map<String, Supplier<Observable<Action>>> getEffectRegistry() {
        return effectRegistry;
    }

    /**
     * Wraps the single entry in a map so that single and bulk registration share one path.
     */
    public void addEffect(String key, Supplier<Observable<Action>> effect) {
        Map<String, Supplier<Observable<Action>>> effectsMap = new HashMap<>();
        effectsMap.put(key, effect);
        addEffects(effectsMap);
    }

    public void addEffects(Map<String, Supplier<Observable<Action>>> effects) {
        effects.forEach((key, effect) -> {
            //if exists already => dispose and replace older version
            Disposable existing = activeEffects.get(key);
            // Re-adding a key disposes the old subscription first, so two copies of one effect
            // never run side by side.
            if (existing != null && !existing.isDisposed()) {
                logger.debug("Disposing existing effect subscription for key: {}", key);
                existing.dispose();
            }

            effectRegistry.put(key, effect);
            // defer calls the supplier only at subscription time, and again on every retry, so
            // each retry starts a fresh stream from get.
            Observable<Action> effect$ = Observable.defer(effect::get);
            logger.debug("Adding effect {} {}", key, effect$);
            if (effect$ != null) {
                Disposable disposable = effect$
                        .retry(t -> {
                            logger.error("Error in effect ", t);
                            store.dispatch(new EffectExceptionAction(t));
                            return true; // retry the effect
                        })
                        .subscribe(
                                store::onNext,
                                store::onError,
                                () -> logger.debug("Effect completed: %s".formatted(key))
                        );

                activeEffects.put(key, disposable);
            } else {
                logger.warn("Effect '%s' in %s returns null.\nPlease consider returning an Observable.\n".formatted(key, effect.getClass().getSimpleName()));
            }
        });
    }

    public void removeEffect(String effectName) {
        removeEffects(Set.of(effectName));
    }

    /**
     * Unknown names are ignored. Only the subscription is removed; the supplier stays in
     * effectRegistry.
     */
    public void removeEffects(Set<String> effectNames) {
        for (String effectName : effectNames) {
            Disposable remove = activeEffects.remove(effectName);

            if (remove != null) {
                remove.dispose();
            }
        }
    }

    public Map<String, Disposable> getEffects() {
        return activeEffects;
    }
}
