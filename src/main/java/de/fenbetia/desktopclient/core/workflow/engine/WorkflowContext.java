/*
 * Mutable carrier for workflow evaluation that holds the triggering action, an optional entity
 * override and a string-keyed map of extra data. forAction, withEntity and with change this same
 * instance and return it for chaining, so it should be fully set up before
 * WorkflowEngine.evaluate. Evaluation checks the workflow's required keys through has and resolves
 * the entity through getEntity.
 */
package de.fenbetia.desktopclient.core.workflow.engine;

import de.fenbetia.desktopclient.core.workflow.actions.WorkflowTriggerAction;
import de.fenbetia.desktopclient.core.workflow.model.WorkflowEntity;
import de.fenbetia.rx.models.Action;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Context object passed to workflow guards, allowing them to make decisions based on current state and entity data.
 *
 * <p>The workflow context provides access to the triggering action and the entity it relates to, along with a generic
 * key-value store for additional context data.</p>
 *
 */
public class WorkflowContext {

    private Action triggeringAction;

    /**
     * When set, takes priority over the entity carried by the triggering action.
     */
    private WorkflowEntity entityOverride;
    private final Map<String, Object> additionalData = new HashMap<>();

    /**
     * Get the action that triggered this transition evaluation.
     *
     * @return the triggering action
     */
    public Action getAction() {
        return triggeringAction;
    }

    public <T extends WorkflowTriggerAction> T getAction(Class<T> type) {
        // Class.cast throws ClassCastException when the action has another type; a null action
        // comes back as null.
        return type.cast(triggeringAction);
    }

    /**
     * Get the entity being transitioned.
     *
     * @return the workflow entity
     */
    public WorkflowEntity getEntity() {
        // Resolution order is the override, then the entity of a WorkflowTriggerAction, otherwise
        // null; for example, a plain Action with no override yields null.
        if (entityOverride != null) {
            return entityOverride;
        }
        return triggeringAction instanceof WorkflowTriggerAction<?> trigger ? trigger.getEntity() : null;
    }

    public <E extends WorkflowEntity> E getEntity(Class<E> type) {
        return type.cast(getEntity());
    }

    public WorkflowContext forAction(Action action) {
        this.triggeringAction = action;
        return this;
    }

    public WorkflowContext withEntity(WorkflowEntity entity) {
        this.entityOverride = entity;
        return this;
    }

    /**
     * Get additional context data by key.
     *
     * @param key the data key
     * @return Optional containing the data if present
     */
    public Optional<Object> get(String key) {
        // A key mapped to null gives empty here, although has reports it as present.
        return Optional.ofNullable(additionalData.get(key));
    }

    /**
     * Get additional context data by key with type safety.
     *
     * @param key  the data key
     * @param type the expected type
     * @param <T>  the type parameter
     * @return Optional containing the typed data if present and compatible
     */
    public <T> Optional<T> get(String key, Class<T> type) {
        Object value = additionalData.get(key);
        // A value of the wrong type is reported as empty rather than raising an exception.
        if (value != null && type.isInstance(value)) {
            return Optional.of(type.cast(value));
        }
        return Optional.empty();
    }

    /**
     * Add additional context data.
     *
     * @param key   the data key
     * @param value the data value
     * @return this context for chaining
     */
    public WorkflowContext with(String key, Object value) {
        // Putting an existing key replaces its earlier value.
        this.additionalData.put(key, value);
        return this;
    }

    /**
     * Check if additional context data exists.
     *
     * @param key the data key
     * @return true if data exists for the key
     */
    public boolean has(String key) {
        return additionalData.containsKey(key);
    }
}
