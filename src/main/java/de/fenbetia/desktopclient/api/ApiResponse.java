/*
 * The answer of an API route: an HTTP status and a body that is sent as JSON. Errors carry their
 * code under "error", and the field refusals also list the fields under "fields".
 */
package de.fenbetia.desktopclient.api;

import com.teamdev.jxbrowser.net.HttpStatus;

import java.util.List;
import java.util.Map;

public record ApiResponse(HttpStatus status, Object body) {

    public static ApiResponse ok(Object body) {
        return new ApiResponse(HttpStatus.OK, body);
    }

    public static ApiResponse badRequest(String message) {
        return error(HttpStatus.BAD_REQUEST, message);
    }

    public static ApiResponse fieldsNotAccepted(List<String> fields) {
        return new ApiResponse(HttpStatus.BAD_REQUEST,
                Map.of("error", FieldsNotAcceptedException.FIELDS_NOT_ACCEPTED, "fields", fields));
    }

    public static ApiResponse forbidden(List<String> fields) {
        return new ApiResponse(HttpStatus.FORBIDDEN, Map.of("error", ForbiddenException.FORBIDDEN, "fields", fields));
    }

    public static ApiResponse notFound(String code) {
        return error(HttpStatus.NOT_FOUND, code);
    }

    public static ApiResponse conflict(String code) {
        return error(HttpStatus.CONFLICT, code);
    }

    public static ApiResponse unprocessableEntity(Object body) {
        return new ApiResponse(HttpStatus.UNPROCESSABLE_ENTITY, body);
    }

    public static ApiResponse internalError(String code) {
        return error(HttpStatus.INTERNAL_SERVER_ERROR, code);
    }

    private static ApiResponse error(HttpStatus status, String code) {
        return new ApiResponse(status, Map.of("error", code));
    }
}
