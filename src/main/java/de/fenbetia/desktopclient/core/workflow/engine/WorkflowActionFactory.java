/*
 * Creates workflow actions by reflection and binds the context's entity into entity-aware ones,
 * returning an empty Optional instead of throwing on any failure. WorkflowEngine calls
 * createAction for each action class declared on a chosen transition. The name queries only read
 * the static WorkflowActionRegistry and play no part in creating instances.
 */
package de.fenbetia.desktopclient.core.workflow.engine;

import de.fenbetia.desktopclient.core.workflow.model.WorkflowEntity;
import de.fenbetia.desktopclient.workflow.WorkflowActionRegistry;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.models.EntityAwareAction;
import de.fenbetia.rx.state.IEntity;

import io.avaje.inject.Component;

import java.lang.reflect.Constructor;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for instantiating workflow actions.
 */
@Component
public class WorkflowActionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowActionFactory.class);

    public WorkflowActionFactory() {
        LOGGER.info("WorkflowActionFactory initialized with {} registered actions from annotation processor",
                WorkflowActionRegistry.ACTION_MAP.size());
    }

    /**
     * Create an action instance for the given action class.
     *
     * @param actionClass the action class to instantiate
     * @param context     the workflow context containing the current entity
     * @return Optional containing the action instance, or empty if creation fails
     */
    public Optional<Action> createAction(
            Class<? extends Action> actionClass,
            WorkflowContext context) {

        WorkflowEntity entity = context.getEntity();

        // Without an entity no action is built, even one that would not need an entity.
        if (entity == null) {
            LOGGER.warn("Cannot create action {}: no entity found in context", actionClass.getName());
            return Optional.empty();
        }

        // Any failure (no public no-arg constructor, an abstract class, a constructor that throws)
        // is logged with its stack trace and reduced to empty, so the caller simply leaves this
        // action out.
        try {
            Action action = instantiateAction(actionClass, entity);
            LOGGER.debug("Created workflow action {} for entity {}", actionClass.getName(), entity.getId());
            return Optional.of(action);

        } catch (Exception e) {
            LOGGER.error("Failed to instantiate action {}: {}",
                    actionClass.getName(), e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Instantiate an action via its no-arg constructor and bind the entity if the action is entity aware.
     */
    private Action instantiateAction(Class<? extends Action> actionClass, WorkflowEntity entity) throws Exception {
        // getConstructor finds only a public no-arg constructor, so an action class without one
        // always ends up empty in createAction.
        Constructor<? extends Action> constructor = actionClass.getConstructor();

        Action action = constructor.newInstance();

        // The raw cast is needed because setEntity cannot accept a value through the wildcard
        // type. Actions that are not entity-aware are returned without an entity.
        if (action instanceof EntityAwareAction<?> entityAwareAction && entity instanceof IEntity) {
            ((EntityAwareAction) entityAwareAction).setEntity(entity);
        }

        return action;
    }

    /**
     * Check if an action exists in the registry.
     *
     * @param actionName the action name
     * @return true if the registry knows this action
     */
    public boolean isValidAction(String actionName) {
        return WorkflowActionRegistry.has(actionName);
    }

    /**
     * Get all registered action names.
     *
     * @return set of action names known by the registry
     */
    public Set<String> getRegisteredActions() {
        // Returns the registry map's key set directly rather than a copy.
        return WorkflowActionRegistry.ACTION_MAP.keySet();
    }
}
