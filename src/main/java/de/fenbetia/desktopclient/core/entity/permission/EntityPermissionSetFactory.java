/*
 * Collects entity-level and per-field permissions through chained calls and turns them into an
 * EntityPermissionSet in build(). Entity type and id come in through the Lombok constructor for
 * the two final fields. Every grant method changes this instance and returns it, so calls can be
 * made in any order before build(). The LinkedHashMap keeps fields in the order they were first
 * added, and that order carries into the built field permissions.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.commons.ImmutableSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EntityPermissionSetFactory {
    private final String entityType;
    private final String entityId;
    /**
     * Starts empty and is reassigned with the result of plus on every entity-level grant, so an
     * instance with no grants has no entity-level rights.
     */
    private ImmutableSet<IEntityPermission> entityPermissions = ImmutableSet.of();
    private final Map<String, ImmutableSet<EntityPermissionSet.Permission>> fieldPermissions = new LinkedHashMap<>();

    public EntityPermissionSetFactory withFields(List<String> fields) {
        // putIfAbsent adds a field with no rights without replacing rights it already has; calling
        // withFields after doGrantReadPermission("name") keeps READ on "name".
        fields.forEach(f -> fieldPermissions.putIfAbsent(f, ImmutableSet.of()));
        return this;
    }

    public EntityPermissionSetFactory doGrantEntityPermission(IEntityPermission... permissions) {
        this.entityPermissions = entityPermissions.plus(List.of(permissions));
        return this;
    }

    public EntityPermissionSetFactory doGrantReadWritePermission(String... fields) {
        return doGrantPermissions(ImmutableSet.of(EntityPermissionSet.Permission.READ, EntityPermissionSet.Permission.WRITE), fields);
    }

    public EntityPermissionSetFactory doGrantReadPermission(String... fields) {
        return doGrantPermissions(ImmutableSet.of(EntityPermissionSet.Permission.READ), fields);
    }

    public EntityPermissionSetFactory doGrantFieldPermission(String field, EntityPermissionSet.Permission... rights) {
        // merge unions the new rights with any existing set for the field; a field not yet present
        // simply gets the new set.
        fieldPermissions.merge(field, ImmutableSet.of(rights), ImmutableSet::plus);
        return this;
    }

    /**
     * put replaces rather than merges, so a field that was granted READ and WRITE ends up with
     * READ only.
     */
    public EntityPermissionSetFactory doSetReadOnlyPermission(String... fields) {
        for (String field : fields) {
            fieldPermissions.put(field, ImmutableSet.of(EntityPermissionSet.Permission.READ));
        }
        return this;
    }

    private EntityPermissionSetFactory doGrantPermissions(ImmutableSet<EntityPermissionSet.Permission> rights, String... fields) {
        // Read and read/write grants also widen the entity-level set, which FieldAuthorization
        // uses for fields that have no entry of their own.
        this.entityPermissions = entityPermissions.plus(rights);
        for (String field : fields) {
            fieldPermissions.merge(field, rights, ImmutableSet::plus);
        }
        return this;
    }

    public EntityPermissionSet build() {
        // Type and id are checked only here, so a factory built with null or empty values fails at
        // build() and not at construction.
        if (entityType == null || entityType.isEmpty()) {
            throw new IllegalStateException("entityType must be set");
        }
        if (entityId == null || entityId.isEmpty()) {
            throw new IllegalStateException("entityId must be set");
        }
        return EntityPermissionSet.builder()
            .entityType(entityType)
            .entityId(entityId)
            .entityPermissions(entityPermissions)
            .fieldPermissions(fieldPermissions.entrySet().stream()
                .map(e -> EntityPermissionSet.FieldPermission.builder()
                    .name(e.getKey())
                    .permissions(e.getValue())
                    .build())
                .collect(ImmutableList.collector()))
            .build();
    }
}
