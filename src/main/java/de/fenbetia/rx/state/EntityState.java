/*
 * Immutable collection of entities keyed by id. Queries read the map; every command copies it into
 * a LinkedHashMap, changes the copy, wraps it unmodifiable and returns a new instance via
 * toBuilder, so this instance is left untouched. The As variants and findAndUpdate only cast those
 * results to a subtype chosen by the caller.
 */
package de.fenbetia.rx.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuperBuilder(toBuilder = true)
@Getter
@EqualsAndHashCode
public class EntityState<Entity extends IEntity> extends State {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityState.class);

    /**
     * Starts as an empty immutable map when the builder sets none.
     */
    @Builder.Default
    private final Map<String, Entity> entityMap = Map.of();

    // -----------------------------
    // Query
    // -----------------------------

    public Optional<Entity> find(IEntity entity) {
        return find(entity.getId());
    }

    /**
     * A null or empty id yields an empty Optional without any lookup; a missing id is logged at
     * debug level.
     */
    public Optional<Entity> find(String id) {
        if (StringUtils.isEmpty(id)) {
            LOGGER.warn("id for entity is empty. returning Optional.empty");
            return Optional.empty();
        }
        Entity found = entityMap.get(id);
        if (found != null) {
            return Optional.of(found);
        }

        LOGGER.debug("No entity with id {} present in state {}.", id, this);
        return Optional.empty();
    }

    /**
     * Returns the map's own key view, not a copy.
     */
    public Set<String> getIds() {
        return entityMap.keySet();
    }

    public Collection<Entity> getEntities() {
        return entityMap.values();
    }

    public List<Entity> getEntities(Predicate<Entity> predicate) {
        return getEntities().stream().filter(predicate).toList();
    }

    public int count() {
        return entityMap.size();
    }

    // -----------------------------
    // Commands
    // -----------------------------

    public EntityState<Entity> upsertOne(Entity entity) {
        LinkedHashMap<String, Entity> newMap = new LinkedHashMap<>(entityMap);
        newMap.put(entity.getId(), entity);
        return this.toBuilder().entityMap(Collections.unmodifiableMap(newMap)).build();
    }

    /**
     * If the collection holds two entities with the same id, the later one wins.
     */
    public EntityState<Entity> upsertMany(Collection<Entity> entities) {
        LinkedHashMap<String, Entity> newMap = new LinkedHashMap<>(entityMap);
        entities.forEach(e -> newMap.put(e.getId(), e));
        return this.toBuilder().entityMap(Collections.unmodifiableMap(newMap)).build();
    }

    public EntityState<Entity> updateOne(Entity entity) {
        return updateOne(entity.getId(), entity);
    }

    /**
     * An absent id is logged and this same instance is returned, so nothing is added; unlike
     * upsertOne, this never inserts.
     */
    public EntityState<Entity> updateOne(String id, Entity updated) {
        if (!entityMap.containsKey(id)) {
            LOGGER.warn("Cannot update entity with id {} - not present in state {}.", id, this);
            return this;
        }

        LinkedHashMap<String, Entity> newMap = new LinkedHashMap<>(entityMap);
        newMap.put(id, updated);
        return this.toBuilder().entityMap(Collections.unmodifiableMap(newMap)).build();
    }

    /**
     * A missing id still yields a new instance with the same entries.
     */
    public EntityState<Entity> removeOne(String id) {
        LinkedHashMap<String, Entity> newMap = new LinkedHashMap<>(entityMap);
        newMap.remove(id);
        return this.toBuilder().entityMap(Collections.unmodifiableMap(newMap)).build();
    }

    public EntityState<Entity> removeOne(Entity entity) {
        return removeOne(entity.getId());
    }

    public EntityState<Entity> removeAll() {
        return this.toBuilder().entityMap(Map.of()).build();
    }

    // -----------------------------
    // OPTIONAL: Covariant Variante
    // -----------------------------

    @SuppressWarnings("unchecked")
    public <S extends EntityState<Entity>> S upsertAs(Entity entity) {
        return (S) upsertOne(entity);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityState<Entity>> S removeOneAs(String id) {
        return (S) removeOne(id);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityState<Entity>> S removeOneAs(Entity entity) {
        return (S) removeOne(entity);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityState<Entity>> S removeAllAs() {
        return (S) removeAll();
    }

    //Logic helper

    @SuppressWarnings("unchecked")
    public <S extends EntityState<Entity>> Optional<S> findAndUpdate(String id,
                                                                     UnaryOperator<Entity> updater) {
        return find(id).map(entity ->
                (S) upsertOne(updater.apply(entity))
        );
    }

    public <S extends EntityState<Entity>> Optional<S> findAndUpdate(IEntity entity,
                                                                     UnaryOperator<Entity> updater) {
        return findAndUpdate(entity.getId(), updater);
    }


}
