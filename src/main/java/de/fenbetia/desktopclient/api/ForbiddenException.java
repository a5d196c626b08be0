/*
 * Checked exception for a write of fields the caller may not change; the router answers it with
 * 403 naming those fields.
 */
package de.fenbetia.desktopclient.api;

import java.util.Collection;
import java.util.List;

public class ForbiddenException extends Exception {

    public static final String FORBIDDEN = "FORBIDDEN";

    private final List<String> fields;

    public ForbiddenException(Collection<String> fields) {
        super(FORBIDDEN);
        this.fields = List.copyOf(fields);
    }

    public List<String> getFields() {
        return fields;
    }
}
