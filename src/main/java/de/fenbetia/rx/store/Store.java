/*
 * Central action hub and state holder. dispatch and onNext hand every action to a single-thread
 * reducer executor, which reduces it through ReducerManager, optionally swaps in the current
 * entity from state, and then emits it on an internal subject; that subject is what subscribers of
 * the Store actually observe. The whole application state is one immutable RootState that maps
 * each slice's state class to its value, held in a BehaviorSubject, and lenses keyed by state
 * class read and replace single slices. Features are registered before ReducerManager is built and
 * share its feature list, and every root replacement goes through updateRootState. Effects are
 * kept by EffectManager, which is handed this Store.
 */
package de.fenbetia.rx.store;

import de.fenbetia.rx.effects.Effect;
import de.fenbetia.rx.effects.EffectManager;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.EntityAwareAction;
import de.fenbetia.rx.state.EntityState;
import de.fenbetia.rx.state.IEntity;
import de.fenbetia.rx.state.Lens;
import de.fenbetia.rx.state.State;
import de.fenbetia.rx.state.TypedSelector;
import de.fenbetia.rx.store.action.ExceptionAction;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Store extends Subject<Action> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Subscribers of the Store are subscribers of this subject. It only receives actions after
     * they have been reduced, or ExceptionActions from onError. It is serialized so that emissions
     * from the reducer thread and from onError on other threads do not overlap.
     */
    private final Subject<Action> effectSubject = PublishSubject.<Action>create().toSerialized();

    private final ReducerManager reducerManager;

    private final EffectManager effectManager;
    /**
     * Maps an entity class to the state class of the feature that holds it. It is written during
     * feature registration and read by refreshEntityFromState.
     */
    private final Map<Class<? extends IEntity>, Class<? extends State>> entityTypeToStateClass = new HashMap<>();

    // Single sink for the root state. Callers read via select()/getValue(), writes go through updateRootState().
    private final BehaviorSubject<State> rootState$;
    // Index of Lens instances, filled as features are registered:
    // stateClass (Class of an Impl) --> Lens into the root tree.
    private final Map<Class<? extends State>, Lens<State,?>> lensIndex = new HashMap<>();

    /// Package-private getter for the lens map — used by ReducerManager to reach each Feature's slice.
    Lens<State,?> getLens(Class<? extends State> stateClass) { return lensIndex.get(stateClass); }

    /**
     * Reducer threads are named with this prefix plus the store id, and StoreAwait uses the prefix
     * to detect that it is running on a reducer thread.
     */
    static final String REDUCER_THREAD_PREFIX = "store-reducer-";
    private static final AtomicInteger storeCounter = new AtomicInteger(0);
    /**
     * Each Store instance gets its own id, so two stores get threads such as store-reducer-1 and
     * store-reducer-2.
     */
    private final int storeId = storeCounter.incrementAndGet();
    /**
     * With one thread, actions are reduced strictly one after another in submission order, which
     * is what lets reducers and updateRootState work without locks. The thread is a daemon, so a
     * store that is never disposed does not keep the JVM running.
     */
    private final ExecutorService reducerExecutor =
            Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, REDUCER_THREAD_PREFIX + storeId);
                t.setDaemon(true);
                return t;
            });
    private final Scheduler reducerScheduler = Schedulers.from(reducerExecutor);

    /**
     * Passed by reference to ReducerManager, and registration order is the order in which features
     * are reduced.
     */
    private final List<Feature<?>> features = new ArrayList<>();

    /**
     * Creates a Store with the given Features.
     * Each Feature defines its own reducer cases and state type.
     */
    public Store(List<Feature<?>> features) {
        // The empty root must exist before features are registered, because registration writes
        // each initial slice into it.
        this.rootState$ = BehaviorSubject.createDefault((State) new RootState());

        for (var feature : features) {
            registerFeatureInternal(feature);
        }

        // Created after the constructor's features are registered, but it keeps this list, so
        // later addFeature calls are seen too.
        this.reducerManager = new ReducerManager(this, this.features);
        this.effectManager = new EffectManager(this);

        effectSubject.doOnError(throwable -> logger.error(throwable.getMessage(), throwable));
        this.doOnError(throwable -> logger.error(throwable.getMessage(), throwable));

        logger.info("[Store] Initialized {} features", features.size());
    }

    /**
     * Stores a Feature and builds the Lens index. The root-tree wiring
     * (where this Feature's slice hangs under RootState) is done via
     * {@link #updateRootState(State)}.
     */
    public void addFeature(Feature<?> feature) {
        // Runs on the reducer thread, and returns once the new slice is written into the root.
        if (Thread.currentThread().getName().equals(REDUCER_THREAD_PREFIX + storeId)) {
            registerFeatureInternal(feature);
        } else {
            Completable.fromAction(() -> registerFeatureInternal(feature))
                    .subscribeOn(reducerScheduler)
                    .blockingAwait();
        }
    }

    private void registerFeatureInternal(Feature<?> feature) {
        // A feature without an initial state gets no lens and no slice, but it is still added to
        // the list.
        var initialState = feature.getInitialState();
        if  (initialState != null) {
            @SuppressWarnings("unchecked")
            var stateClass = (Class<? extends State>) initialState.getClass();
            // Register a lens for this Feature's state subtree:
            // get(root)         root cast and select
            // set(root, sub)    root updated with the new subtree
            var lens = new Lens<State,State>(
                    root -> ((RootState) root).get(stateClass),
                    (root, sub) -> ((RootState) root).with(stateClass, sub));
            // Keyed by the exact runtime class. A second feature with the same state class
            // replaces the lens and resets the slice to its own initial state.
            lensIndex.put(stateClass, lens);
            // Installs the initial slice right away, so getValue and select see it before any
            // action is dispatched.
            updateRootState(lens.set(rootState$.getValue(), initialState));
        }
        registerEntityTypeIfApplicable(feature);
        features.add(feature);
    }

    // Suppressed: the instanceof check on the initial state guards the entity wiring at runtime.
    private void registerEntityTypeIfApplicable(Feature<?> feature) {
        var entityClass = feature.getEntityClass();
        // Both conditions are needed: a declared entity class and an initial state that is an
        // EntityState.
        if (entityClass != null && feature.getInitialState() instanceof EntityState<?>) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            var raw = (Class<EntityState>) feature.getInitialState().getClass();
            @SuppressWarnings({"unchecked", "rawtypes"})
            var typed = (Class<? extends EntityState<IEntity>>) (Class<?>) raw;
            @SuppressWarnings("unchecked")
            var ec = (Class<IEntity>) entityClass;
            registerEntityType(ec, typed);
        }
    }

    /**
     * Dispatches an IAction into the reactive flow.
     * Implemented by having the Store act as a Subject&lt;IAction&gt; (`Observer`).
     * @param action The action to be dispatched
     */
    public void dispatch(Action action) {
        logger.debug("[Store] dispatch {} {}", action.type, action.getClass().getSimpleName());
        // Returns at once, and reduction happens later on the reducer thread.
        this.onNext(action);
    }

    /// Registers an entity type to its state class for use by the reducer thread refresh mechanism.
    /// Called from [#registerEntityTypeIfApplicable] when an entity feature is detected.
    <E extends IEntity> void registerEntityType(Class<E> entityClass, Class<? extends EntityState<E>> stateClass) {
        entityTypeToStateClass.put(entityClass, stateClass);
    }

    // ===========================================
    // State: write
    // ===========================================

    /// Publishes a new state for the given state class, intended for tests.
    /// Throws [IllegalStateException] if no Lens is registered for the class.
    @SuppressWarnings("unchecked")
    public <V extends State> void setStateForTest(Class<V> stateClass, V newState) {
        Lens<State, V> lens = (Lens<State, V>) lensIndex.get(stateClass);
        if (lens != null) {
            // Writes directly on the calling thread and bypasses the reducer executor.
            updateRootState(lens.set(rootState$.getValue(), newState));
        } else {
            logger.warn("[Store] setState: no Lens registered for {}", stateClass.getSimpleName());
            throw new IllegalStateException("No Lens registered for " + stateClass.getSimpleName());
        }
    }

    // ===========================================
    // State: read — synchronous
    // ===========================================

    /// Returns the current state for the given class, or null if no Lens is registered for it
    /// or no state has been set yet.
    @SuppressWarnings("unchecked")
    public <V extends State> V getValue(Class<V> stateClass) {
        Lens<State, V> lens = (Lens<State, V>) lensIndex.get(stateClass);
        if (lens != null) {
            // Reads whatever root the last completed update installed, so on another thread the
            // result may not yet include recently dispatched actions.
            return lens.get(rootState$.getValue());
        }
        logger.warn("[Store] getValue: no Lens registered for {}", stateClass.getSimpleName());
        return null;
    }

    // ===========================================
    // State: read — reactive (subscribe forward)
    // ===========================================

    /// Emits the projected value whenever the state of type V changes the projection.
    /// Null projections are skipped. Emits nothing if no Lens is registered for the
    /// selector's state class.
    @SuppressWarnings("unchecked")
    public <V extends State, T> Observable<T> select(TypedSelector<V,T> selector) {
        Lens<State, V> lens = (Lens<State, V>) lensIndex.get(selector.stateClass());
        if (lens != null) {
            // The BehaviorSubject replays the current root, so a subscriber first gets the current
            // projection. distinctUntilChanged compares with equals, so projections 3, 3, 4 across
            // three roots emit 3 and 4.
            return rootState$
                    .map(lens::get)
                    .mapOptional(state -> {
                        T value = selector.apply(state);
                        return value != null ? Optional.of(value) : Optional.empty();
                    })
                    .distinctUntilChanged();
        }
        logger.warn("[Store] select: no Lens registered for {}", selector.stateClass().getSimpleName());
        // An empty Observable completes at once, so subscribers get no values and no error.
        return Observable.empty();
    }

    /// the full root State.
    /// Use this when the static type S is not known at compile time.
    /// Replay=1, so the current root is delivered immediately on subscribe.
    public Observable<State> selectRoot() {
        // distinctUntilChanged uses RootState.equals, which compares the slice maps, so a rebuilt
        // root whose slices are all equal is not emitted again.
        return rootState$.map(s -> s).distinctUntilChanged();
    }

    /// the immutable root
    public State getRootState() {
        return rootState$.getValue();
    }

    /// the **one method** (package-visible) that installs a new root into the
    /// `BehaviorSubject`. Reducer, feature registration and state restore call this.
    /// tolerant: if newState is identical to current root, no update (cheap no-op).
    void updateRootState(State newState) {
        // This checks identity only, so a new but equal root is still emitted here.
        if (newState != rootState$.getValue()) {
            rootState$.onNext(newState);
        }
    }

    /**
     * Actual application snapshot for persistence
     */
    public State captureApplicationState() {
        // Returns the current root itself. Its slice map is unmodifiable, and every change builds
        // a new RootState.
        return rootState$.getValue();
    }
    /**
     * Restores an application state from the persistence layer.
     * The state is installed via {@link #updateRootState(State)} on the reducer thread.
     */
    public void restoreApplicationState(State state) {
        // Scheduled on the reducer thread so it cannot interleave with a running reduce. Actions
        // submitted earlier are reduced first, and later ones reduce against the restored root.
        reducerScheduler.scheduleDirect(() -> {
            updateRootState(state);
            logger.debug("[Store] Application state restored");
        });
    }

    // ===========================================
    // Effects (see EffectManager)
    // ===========================================

    public void addEffect(Effect effect) {
        // The effect is keyed by its simple class name.
        addEffect(effect.getClass().getSimpleName(), effect);
    }

    /// Registers an effect under the given key.
    /// The key is the SimpleName of the effect class (or an explicitly chosen name).
    public void addEffect(String key, Supplier<Observable<Action>> effect) {
        effectManager.addEffect(key, effect);
    }

    public Map<String, Disposable> getEffects() {
        return effectManager.getEffects();
    }

    /// Removes the effects registered under the given keys.
    public void removeEffects(Set<String> toRemove) {
        effectManager.removeEffects(toRemove);
    }

    /// The registered effect suppliers, keyed by name.
    public Map<String,Supplier<Observable<Action>>> getEffectRegistry() {
        return effectManager.getEffectRegistry();
    }

    /// Removes the effect registered under the given key.
    void removeEffect(String key) {
        effectManager.removeEffect(key);
    }
    // ===========================================
    // Reactive stream
    // ===========================================

    @Override
    public boolean hasObservers() {
        // The Subject state methods all delegate to effectSubject, so the Store reports the state
        // of its outgoing action stream.
        return effectSubject.hasObservers();
    }

    @Override
    public boolean hasThrowable() {
        return effectSubject.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return effectSubject.hasComplete();
    }

    @Override
    public @Nullable Throwable getThrowable() {
        return effectSubject.getThrowable();
    }

    @Override
    protected void subscribeActual(@NonNull Observer<? super Action> observer) {
        // Subscribing to the Store means subscribing to effectSubject, so observers only see
        // actions after they have been reduced.
        effectSubject.subscribe(observer);
    }

    @Override
    public void onSubscribe(@NonNull Disposable d) {
        effectSubject.onSubscribe(d);
    }

    /**
     * Reduces the action, refreshes its entity from state and then passes it on
     * to the subscribers of the effectSubject.
     */
    @Override
    public void onNext(@NonNull Action action) {
        logger.debug("Store onNext action: {} incoming: {}", action.type, action.incoming);
        // For **all** Actions: run reducers, entity refresh and emission on the reducer thread.
        reducerScheduler.scheduleDirect(() -> {
               // The order matters. Reducers run first, the entity refresh then reads the freshly
               // reduced state, and subscribers receive the action only after both are done, so
               // state read in an effect already reflects the action.
               reducerManager.reduce(action);
               refreshEntityFromState(action);
               effectSubject.onNext(action);
        });
    }

    /// Replaces the entity of an [IRefreshEntityFromState] action with the
    /// instance of the same id currently held in state, if any.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void refreshEntityFromState(Action action) {
        // This is opt-in: only actions that implement the marker interface are touched.
        if (!(action instanceof IRefreshEntityFromState)) {
            return;
        }
        if (action instanceof EntityAwareAction<?> entityAction) {
            IEntity entity = entityAction.getEntity();
            if (entity == null) {
                return;
            }

            // Looked up by the entity's exact runtime class, as registered, so an instance of an
            // unregistered subclass finds no state class and keeps its entity.
            var stateClass = entityTypeToStateClass.get(entity.getClass());
            if (stateClass == null) {
                return;
            }

            var entityState = (EntityState<IEntity>) getValue(stateClass);
            if (entityState == null) {
                return;
            }

            // If the id is not in state, the entity the dispatcher carried stays on the action.
            entityState.find(entity.getId()).ifPresent(found -> {
                ((EntityAwareAction) action).setEntity(found);
                logger.trace("Entity refreshed in {} for {}", action.type, entity.getId());
            });
        }
    }

    @Override
    public void onError(@NonNull Throwable e) {
        // The error is not passed to effectSubject as an error, so the stream stays open. The
        // ExceptionAction is emitted directly on the calling thread, without running reducers.
        logger.error("Store onError:", e);
        // Publish the error as an Action
        effectSubject.onNext(new ExceptionAction(e));
    }

    @Override
    public void onComplete() {
        logger.info("Store onComplete");
        // Completes the outgoing stream, after which subscribers receive no further actions.
        effectSubject.onComplete();
    }

    /**
     * Disposes all effects, completes the subjects and shuts down the reducer thread.
     */
    public void dispose() {
        logger.info("[Store] Disposing store...");

        // Effects are removed before the subjects complete. The key set is copied so that
        // removeEffects gets a set separate from the effects map.
        var effectNames = getEffects().keySet();
        removeEffects(new HashSet<>(effectNames));

        rootState$.onComplete();
        effectSubject.onComplete();
        reducerScheduler.shutdown();
        reducerExecutor.shutdown();

        logger.info("[Store] Store disposed.");
    }

    /// see {@link Lens}.
    ///
    /// `with()` builds a new `HashMap` with one entry replaced and wraps it via
    /// `Collections.unmodifiableMap`, giving O(N) cost per single-slice update.
    private static final class RootState extends State {
        /**
         * Maps each registered state class to its current slice, and it is always an unmodifiable
         * map.
         */
        private final Map<Class<? extends State>, State> slices;

        RootState() {
            // The starting root is empty, so get returns null for every class until a feature
            // registers.
            this.slices = Map.of();
        }

        private RootState(Map<Class<? extends State>, State> slices) {
            this.slices = slices;
        }

        /// the current sub-state for `stateClass`, or `null` when absent; the cast
        /// is checked by callers via the Feature/Lens type contract.
        @SuppressWarnings("unchecked")
        <S extends State> S get(Class<S> stateClass) {
            return (S) slices.get(stateClass);
        }

        <S extends State> RootState with(Class<? extends State> stateClass, S state) {
            // Copy-on-write: the previous root keeps its own map, so a root already handed to a
            // subscriber never changes.
            var newSlices = new HashMap<Class<? extends State>, State>(slices);
            newSlices.put(stateClass, state);
            return new RootState(Collections.unmodifiableMap(newSlices));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RootState that)) return false;
            // Value equality over the slice maps, which in turn uses each slice's equals.
            return Objects.equals(slices, that.slices);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(slices);
        }
    }
}
