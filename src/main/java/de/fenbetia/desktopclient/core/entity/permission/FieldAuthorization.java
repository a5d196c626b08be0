/*
 * Splits field names into writable and rejected for one EntityPermissionSet. writable returns a
 * HashSet, which drops duplicates and order, while rejected returns a list in input order, and
 * each contains exactly the fields the other leaves out. For example, with entity-level WRITE, no
 * entry for "address" and READ only on "address.zip", "address" is rejected.
 */
package de.fenbetia.desktopclient.core.entity.permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FieldAuthorization {

    private FieldAuthorization() {}

    public static Set<String> writable(Collection<String> fields, EntityPermissionSet set) {
        Set<String> result = new HashSet<>();
        for (String field : fields) {
            if (mayWrite(field, set)) {
                result.add(field);
            }
        }
        return result;
    }

    public static List<String> rejected(Collection<String> fields, EntityPermissionSet set) {
        return fields.stream().filter(field -> !mayWrite(field, set)).toList();
    }

    /**
     * Ein Feld ist schreibbar, wenn es sich selbst schreiben darf UND keines der
     * vom Backend gemeldeten Unterfelder gesperrt ist.
     */
    private static boolean mayWrite(String field, EntityPermissionSet set) {
        // The trailing dot keeps "address" from matching a sibling such as "addressType".
        String childPrefix = field + ".";
        // allMatch is true on an empty stream, so a field with no reported children depends on its
        // own rights alone.
        return mayWriteItself(field, set)
            && set.getFieldPermissions().stream()
            .map(EntityPermissionSet.FieldPermission::getName)
            .filter(name -> name.startsWith(childPrefix))
            .allMatch(name -> mayWriteItself(name, set));
    }

    /**
     * Berechtigung des Feldes selbst: Eintrag fuer diesen exakten Namen, sonst
     * der Entity-Standard.
     */
    private static boolean mayWriteItself(String field, EntityPermissionSet set) {
        // The first entry with the exact name wins. A field with an explicit empty set is
        // therefore not writable even when the entity-level set has WRITE.
        Collection<? extends IEntityPermission> permissions = set.getFieldPermissions().stream()
            .filter(f -> f.getName().equals(field))
            .findFirst()
            .<Collection<? extends IEntityPermission>>map(EntityPermissionSet.FieldPermission::getPermissions)
            .orElse(set.getEntityPermissions());
        return permissions.contains(EntityPermissionSet.Permission.WRITE);
    }
}
