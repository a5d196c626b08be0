/*
 * Turns lock, unlock and update actions into permission-set update outcomes. Policies supplied at
 * construction are indexed by identifier and chosen per entity by its simple class name to compute
 * a permission set. Locking reuses the set already in the store or computes one, then emits a
 * locked copy as a successful update; unlocking requests a plain update for the entity. Each
 * result is chained to its cause through followingOn. Setup must run after construction for the
 * effects to exist.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.desktopclient.core.entity.permission.effect.lock.IEntityLockAction;
import de.fenbetia.desktopclient.core.entity.permission.effect.unlock.IEntityUnlockAction;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.EntityPermissionSetUpdateAction;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.EntityPermissionSetUpdateFailedAction;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.EntityPermissionSetUpdateSuccessfulAction;
import de.fenbetia.desktopclient.core.entity.permission.effect.update.IEntityPermissionSetUpdateAction;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.state.IEntity;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EntityPermissionSetEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityPermissionSetEffects.class);
    public static final String EFFECT_UPDATE_PERMISSION_SET = "Create or update EntityPermissionSet";

    /**
     * Keyed by policy identifier. If two policies share an identifier, the later one in the list
     * replaces the earlier one.
     */
    private final Map<String, IEntityPermissionPolicy> policies = new HashMap<>();

    @Inject
    public EntityPermissionSetEffects(final Store store, final List<IEntityPermissionPolicy> entityAccessPolicies) {
        super(store);
        for (IEntityPermissionPolicy policy : entityAccessPolicies) {
            this.policies.put(policy.getIdentifier(), policy);
        }
    }

    @Override
    @PostConstruct
    public void setup() {
        createEffect(
                "Locking entity (preventing write and delete access)",
                () -> {
                    Observable<EntityPermissionState> entityPermissionState$ =
                            store.select(EntityPermissionSelectors.selectState);

                    // withLatestFrom drops lock actions that arrive before the permission state
                    // has emitted once. After that, it pairs each action with the newest state.
                    var value =
                            actions$.ofType(IEntityLockAction.class)
                                    .withLatestFrom(entityPermissionState$, Pair::of)
                                    .map(data -> {
                                        IEntityLockAction action = data.getLeft();
                                        IEntity entity = action.getEntity();
                                        EntityPermissionState entityPermissionState = data.getRight();
                                        // A set already in the store wins. Only when none is found
                                        // is one computed from the policy, and a policy failure is
                                        // logged and treated as absent. A null entity skips both.
                                        Optional<EntityPermissionSet> optionalPermissionSet = entity != null ?
                                                entityPermissionState
                                                        .find(entity)
                                                        .or(() -> {
                                                            try {
                                                                return Optional.of(createPermissionSet(entity));
                                                            } catch (IEntityPermissionPolicy.EntityAccessPolicyException e) {
                                                                LOGGER.warn("Entity permission request for {}: {} failed.", entity.getId(), entity, e);
                                                                return Optional.empty();
                                                            }
                                                        })
                                                : Optional.empty();
                                        if (optionalPermissionSet.isPresent()) {
                                            EntityPermissionSet permissionSet = optionalPermissionSet.get();

                                            // isEmpty covers both a null and an empty token, so a
                                            // freshly computed set can be locked, while a set
                                            // already locked by any action is refused.
                                            if (StringUtils.isEmpty(permissionSet.getLockToken())) {
                                                EntityPermissionSet locked =
                                                        permissionSet.locked(action.getClass().getSimpleName());
                                                return new EntityPermissionSetUpdateSuccessfulAction(locked)
                                                        .followingOn(action);
                                            } else {
                                                LOGGER.warn("Cannot lock entity: {}, already locked: {}", entity.getId(), permissionSet.getLockReason());
                                                return new EntityPermissionSetUpdateFailedAction().followingOn(action);
                                            }
                                        } else {
                                            // The null check is needed here because this branch is
                                            // also reached when the action carried no entity.
                                            LOGGER.warn("Cannot lock entity: {}, no permissionSet present", entity != null ? entity.getId() : null);
                                            return new EntityPermissionSetUpdateFailedAction().followingOn(action);
                                        }
                                    });
                    return value;
                }
        );

        createEffect(
                "Unlock entity",
                () -> actions$.ofType(IEntityUnlockAction.class).map(action -> {
                    // Unlocking does not edit the stored set. It emits an update request, so
                    // permissions are recomputed from the policy.
                    return new EntityPermissionSetUpdateAction<>(action.getEntity()).followingOn(action);
                })
        );

        createEffect(
                EFFECT_UPDATE_PERMISSION_SET,
                () -> actions$.ofType(IEntityPermissionSetUpdateAction.class).map(action -> {
                    LOGGER.debug("Entity permission request for {}: {}", action.getEntity().getId(), action.getEntity());
                    try {
                        // A policy failure, including a missing policy, is turned into a failed
                        // action instead of an exception escaping the map.
                        var permissions = createPermissionSet(action.getEntity());
                        return new EntityPermissionSetUpdateSuccessfulAction(permissions).followingOn(action);
                    } catch (IEntityPermissionPolicy.EntityAccessPolicyException e) {
                        LOGGER.warn("Entity permission request for {}: {} failed.", action.getEntity().getId(), action.getEntity(), e);
                        return new EntityPermissionSetUpdateFailedAction().followingOn(action);
                    }
                })
        );
    }

    private EntityPermissionSet createPermissionSet(IEntity entity) throws IEntityPermissionPolicy.EntityAccessPolicyException {
        // The lookup uses the entity's simple class name, so a policy applies only when its
        // identifier equals that name exactly. Entity classes with the same simple name share one
        // policy.
        var policy = this.policies.get(entity.getClass().getSimpleName());
        if (policy == null)
            throw new IEntityPermissionPolicy.EntityAccessPolicyException("No policy available.");

        return policy.getPermissions(entity);
    }

}
