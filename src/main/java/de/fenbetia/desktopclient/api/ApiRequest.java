/*
 * One API call as a route handler sees it: method, path, the values of the route's :name segments
 * and the raw body, which bodyAs reads as JSON into the requested type.
 */
package de.fenbetia.desktopclient.api;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;

import java.util.Map;

import tools.jackson.core.JacksonException;

public record ApiRequest(String method, String path, Map<String, String> pathParams, byte[] body) {

    public static final String INVALID_REQUEST_BODY = "INVALID_REQUEST_BODY";

    /**
     * A missing, empty or malformed body, or one that does not fit the type, is a bad request.
     */
    public <T> T bodyAs(Class<T> type) throws BadRequestException {
        try {
            T value = ObjectMapperProvider.get().readValue(body == null ? new byte[0] : body, type);
            if (value == null) {
                throw new BadRequestException(INVALID_REQUEST_BODY);
            }
            return value;
        } catch (JacksonException e) {
            throw new BadRequestException(INVALID_REQUEST_BODY);
        }
    }

    /**
     * Null when the route has no segment of that name.
     */
    public String pathParam(String name) {
        return pathParams.get(name);
    }
}
