/*
 * Immutable permission record for one entity, built through Lombok and deserialized by Jackson
 * through its builder. It holds whole-entity permissions, per-field permissions and lock details
 * that are transient for persistence. Its id joins type and entity id. The locked method derives a
 * copy that keeps only READ at every level.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.commons.ImmutableSet;
import de.fenbetia.rx.state.IEntity;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Entity
@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = EntityPermissionSet.EntityPermissionSetBuilder.class)
public class EntityPermissionSet implements IEntity {

    @Transient
    private final String lockToken;

    @Transient
    private final String lockReason;

    private final String entityId;
    private final String entityType;

    /**
     * Builder.Default makes an unset collection empty rather than null.
     */
    @Builder.Default
    private final ImmutableSet<IEntityPermission> entityPermissions = ImmutableSet.of();

    @Builder.Default
    private final ImmutableList<FieldPermission> fieldPermissions = ImmutableList.of();

    @Override
    @JsonIgnore
    public String getId() {
        // For example, entityType Job and entityId 42 give Job-42. id(IEntity) builds the same key
        // from the entity's simple class name, so the two agree only when entityType holds that
        // name.
        return id(entityType, entityId);
    }

    public static String id(IEntity entity) {
        return id(entity.getClass().getSimpleName(), entity.getId());
    }

    private static String id(String entityType, String entityId) {
        return "%s-%s".formatted(entityType, entityId);
    }

    /**
     * Returns a new set and leaves this one untouched. The argument fills both lock fields, and
     * the lock effect treats a non-empty lock token as already locked.
     */
    public EntityPermissionSet locked(String lockReason) {
        return this.toBuilder()
                .lockToken(lockReason)
                .lockReason(lockReason)
                .entityPermissions(readOnly(entityPermissions))
                .fieldPermissions(fieldPermissions.stream().map(
                        (field) -> field.toBuilder().permissions(readOnly(field.getPermissions())).build()).collect(ImmutableList.collector()))
                .build();
    }

    private static <P extends IEntityPermission> ImmutableSet<P> readOnly(ImmutableSet<P> permissions) {
        // Keeps only READ, compared by identity: {READ, WRITE, DELETE} becomes {READ}, and {WRITE}
        // becomes empty.
        return permissions.stream().filter(p -> p == Permission.READ).collect(ImmutableSet.collector());
    }

    public enum Permission implements IEntityPermission {
        READ, WRITE, DELETE
    }

    @Getter
    @Builder(toBuilder = true)
    @Embeddable
    @JsonDeserialize(builder = FieldPermission.FieldPermissionBuilder.class)
    public static class FieldPermission implements Serializable {
        private final String name;

        @Builder.Default
        private final ImmutableSet<Permission> permissions = ImmutableSet.of();

        /**
         * The empty prefix lets Jackson call builder methods named exactly like the fields.
         */
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class FieldPermissionBuilder {
        }
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class EntityPermissionSetBuilder {
    }
}
