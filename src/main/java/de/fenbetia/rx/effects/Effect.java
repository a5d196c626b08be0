/*
 * Base for effects bound to a Store: setup derives observable$ from the store's stream by keeping
 * the actions that pass filter and flat-mapping each one through pipe into apply. Subclasses
 * override filter and apply. The constructor hands the instance to the store before any subclass
 * field initializers have run.
 */
package de.fenbetia.rx.effects;

import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for effects that react on actions of the store by returning further actions
 * wrapped in an Observable.
 */
@SuppressWarnings("unused")
public abstract class Effect<T extends Action> implements Supplier<Observable<T>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Effect.class);

    public Observable<Action> observable$;
    protected Store store;

    public Effect(Store store) {
        this.store = store;
        this.store.addEffect(this);
    }

    @Override
    public Observable<T> get() {
        return null;
    }

    protected void setup() {
        observable$ = store
                .filter(a -> filter(a))
                .flatMap(a -> pipe(a));
    }

    protected Observable apply(T action) {
        LOGGER.debug("Applying {} on {}", this.getClass().getSimpleName(), action.type);
        return Observable.empty();
    }


    protected boolean filter(Action a) {
        return true;
    }


    /**
     * Casts unchecked to T and turns anything thrown by apply into an error Observable, so a
     * failure reaches the stream instead of escaping from flatMap.
     */
    protected ObservableSource pipe(Action action) {
        try {
            return apply((T) action);
        } catch (Throwable e) {
            return Observable.error(e);
        }
    }


}
