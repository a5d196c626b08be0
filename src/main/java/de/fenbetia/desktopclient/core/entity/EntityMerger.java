/*
 * A contract for a field-wise merge driven by the set of writable dotted paths.
 */
package de.fenbetia.desktopclient.core.entity;

import java.util.Set;

public interface EntityMerger<T> {

	T merge(T original, T updated, Set<String> writableFields);

}
