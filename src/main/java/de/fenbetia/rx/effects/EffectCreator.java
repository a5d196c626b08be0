/*
 * Base for beans that register named effects on a Store; subclasses implement setup, which runs
 * after construction, and call createEffect with suppliers built on actions$.
 */
package de.fenbetia.rx.effects;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.function.Supplier;

public abstract class EffectCreator {
    protected Store store;
    protected Observable<Action> actions$;

    public EffectCreator(Store store) {
        this.store = store;
        // Store emissions are delivered on a new thread, off the thread that emitted them.
        this.actions$ = this.store.observeOn(Schedulers.newThread());
    }

    @PostConstruct
    public abstract void setup();

    protected void createEffect(String name, Supplier<Observable<Action>> effect){
        store.addEffect(name, effect);
    }
}
