/*
 * A bad request that names the body fields the API does not accept; the router answers it like
 * ApiResponse.fieldsNotAccepted.
 */
package de.fenbetia.desktopclient.api;

import java.util.List;

public class FieldsNotAcceptedException extends BadRequestException {

    public static final String FIELDS_NOT_ACCEPTED = "FIELDS_NOT_ACCEPTED";

    private final List<String> fields;

    public FieldsNotAcceptedException(List<String> fields) {
        super(FIELDS_NOT_ACCEPTED);
        this.fields = List.copyOf(fields);
    }

    public List<String> getFields() {
        return fields;
    }
}
