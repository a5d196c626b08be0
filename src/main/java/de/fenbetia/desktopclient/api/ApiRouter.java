/*
 * Routes API calls to the handlers that the ApiRoutes beans register when the router is built. A
 * route matches on the exact method and on the path segment by segment, where a ":name" segment
 * matches any one segment and passes its value as a path parameter; routes are tried in the order
 * they were added. route turns what a handler throws into its answer: BadRequest 400 (field
 * refusals with their fields), NotFound 404, Forbidden 403, Conflict 409 and anything else 500.
 */
package de.fenbetia.desktopclient.api;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApiRouter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRouter.class);
    public static final String ROUTE_NOT_FOUND = "ROUTE_NOT_FOUND";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    @FunctionalInterface
    public interface Handler {
        ApiResponse handle(ApiRequest request) throws Exception;
    }

    private record Route(String method, String[] segments, Handler handler) {
    }

    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public ApiRouter(List<ApiRoutes> apiRoutes) {
        apiRoutes.forEach(group -> group.register(this));
    }

    public void addRoute(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, segments(pathPattern), handler));
    }

    public ApiResponse route(String method, String path, byte[] body) {
        String[] segments = segments(path);
        for (Route route : routes) {
            Map<String, String> pathParams = match(route, method, segments);
            if (pathParams != null) {
                return handle(route.handler(), new ApiRequest(method, path, pathParams, body));
            }
        }
        LOGGER.debug("No API route for {} {}", method, path);
        return ApiResponse.notFound(ROUTE_NOT_FOUND);
    }

    /**
     * The path parameters of a matching route, or null when it does not match.
     */
    private static Map<String, String> match(Route route, String method, String[] segments) {
        if (!route.method().equals(method) || route.segments().length != segments.length) {
            return null;
        }
        Map<String, String> pathParams = new HashMap<>();
        for (int i = 0; i < segments.length; i++) {
            String expected = route.segments()[i];
            if (expected.startsWith(":")) {
                pathParams.put(expected.substring(1), segments[i]);
            } else if (!expected.equals(segments[i])) {
                return null;
            }
        }
        return pathParams;
    }

    private static String[] segments(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    private static ApiResponse handle(Handler handler, ApiRequest request) {
        try {
            return handler.handle(request);
        } catch (FieldsNotAcceptedException e) {
            return ApiResponse.fieldsNotAccepted(e.getFields());
        } catch (BadRequestException e) {
            return ApiResponse.badRequest(e.getMessage());
        } catch (NotFoundException e) {
            return ApiResponse.notFound(e.getMessage());
        } catch (ForbiddenException e) {
            return ApiResponse.forbidden(e.getFields());
        } catch (ConflictException e) {
            LOGGER.info("Conflict on {} {}: {}", request.method(), request.path(), e.getMessage());
            return ApiResponse.conflict(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("API call {} {} failed", request.method(), request.path(), e);
            return ApiResponse.internalError(INTERNAL_ERROR);
        }
    }
}
