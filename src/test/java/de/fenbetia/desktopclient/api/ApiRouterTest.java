/*
 * Checks ApiRouter and AppRequestInterceptor against one shared router built from test routes. A
 * parameter route is registered before a literal one, a two-parameter route adds depth, and one
 * POST route throws a different exception for each path value. From these the tests read off route
 * matching, the status and body each exception maps to, and the 404 answers. The interceptor test
 * serves files from the classpath folder /app/browser/ with a temporary folder as fallback, sends
 * /api paths of its own host to the router, and returns no job for other hosts.
 */
package de.fenbetia.desktopclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback.Params;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the API rests on: how a route is found, how failures become statuses, what else the interceptor serves. */
class ApiRouterTest {

    /**
     * Order matters: /api/items/:id is registered before /api/items/special, so the special
     * handler is never reached.
     */
    private static final ApiRouter ROUTER = new ApiRouter(List.of(router -> {
        router.addRoute("GET", "/api/items/:id", request -> ApiResponse.ok(Map.of("id", request.pathParam("id"))));
        router.addRoute("GET", "/api/items/special", request -> ApiResponse.ok("never reached"));
        router.addRoute("GET", "/api/items/:id/parts/:part", request -> ApiResponse.ok(request.pathParams()));
        router.addRoute("POST", "/api/fail/:kind", request -> {
            // throw switch lets one handler throw a different exception per kind, and default
            // covers every other kind, such as "other".
            throw switch (request.pathParam("kind")) {
                case "fields" -> new FieldsNotAcceptedException(List.of("a.b"));
                case "bad" -> new BadRequestException("BAD");
                case "missing" -> new NotFoundException("GONE");
                case "forbidden" -> new ForbiddenException(List.of("c"));
                case "conflict" -> new ConflictException("MOVED", new IllegalStateException());
                default -> new IllegalStateException("boom");
            };
        });
    }));

    @Test
    void routesMatchMethodAndEverySegmentAndTheFirstMatchWins() {
        // A trailing slash still matches and gives id 7.
        assertEquals(Map.of("id", "7"), ROUTER.route("GET", "/api/items/7/", null).body());
        assertEquals(Map.of("id", "special"), ROUTER.route("GET", "/api/items/special", null).body());
        assertEquals(Map.of("id", "7", "part", "x"), ROUTER.route("GET", "/api/items/7/parts/x", null).body());
        // The misses are a wrong method, too few segments, too few segments for the parts route,
        // and an unknown prefix; each gives 404 with ROUTE_NOT_FOUND.
        for (String[] miss : new String[][] {{"POST", "/api/items/7"}, {"GET", "/api/items"}, {"GET", "/api/items/7/parts"}, {"GET", "/api/other/7"}}) {
            var answer = ROUTER.route(miss[0], miss[1], null);
            assertEquals(404, answer.status().value(), miss[1]);
            assertEquals(Map.of("error", ApiRouter.ROUTE_NOT_FOUND), answer.body());
        }
    }

    @Test
    void whatAHandlerThrowsBecomesItsStatus() {
        // Each kind maps to a status and body: fields and forbidden also list the fields, conflict
        // leaves its cause out, and any other exception gives 500 with INTERNAL_ERROR.
        Map<String, Object[]> expected = Map.of(
                "fields", new Object[] {400, Map.of("error", "FIELDS_NOT_ACCEPTED", "fields", List.of("a.b"))},
                "bad", new Object[] {400, Map.of("error", "BAD")},
                "missing", new Object[] {404, Map.of("error", "GONE")},
                "forbidden", new Object[] {403, Map.of("error", "FORBIDDEN", "fields", List.of("c"))},
                "conflict", new Object[] {409, Map.of("error", "MOVED")},
                "other", new Object[] {500, Map.of("error", ApiRouter.INTERNAL_ERROR)});
        expected.forEach((kind, status) -> {
            var answer = ROUTER.route("POST", "/api/fail/" + kind, null);
            assertEquals(status[0], answer.status().value(), kind);
            assertEquals(status[1], answer.body(), kind);
        });
    }

    @Test
    void theInterceptorServesContentWithSharedFallbackAndLetsOtherHostsProceed(@TempDir Path shared) throws Exception {
        Files.writeString(shared.resolve("shared.js"), "let shared;");
        // Content is looked up in the classpath folder, with the temporary shared folder as
        // fallback.
        var interceptor = new AppRequestInterceptor("flow.localhost", getClass().getResource("/app/browser/").toString(),
                shared.toUri().toString(), ROUTER);

        UrlRequestJob page = get(interceptor, "http://flow.localhost/index.html");
        assertEquals(200, page.options().httpStatus().value());
        // index.html is served with a single Content-Type header, text/html.
        assertEquals(List.of(HttpHeader.of("Content-Type", "text/html")), page.options().httpHeaders());
        // shared.js is written only to the fallback folder and is served from there, and an https
        // URL of the same host is handled like http.
        assertEquals("let shared;", new String(get(interceptor, "https://flow.localhost/shared.js").body(), StandardCharsets.UTF_8));
        // Paths that climb out with .. get 404 like a missing file, so nothing above either folder
        // is served.
        for (String missing : new String[] {"/nothing.js", "/../flow.properties", "/../../flow.properties"}) {
            assertEquals(404, get(interceptor, "http://flow.localhost" + missing).options().httpStatus().value(), missing);
        }

        UrlRequestJob api = get(interceptor, "http://flow.localhost/api/items/3");
        assertEquals(List.of(HttpHeader.of("Content-Type", "application/json")), api.options().httpHeaders());
        // The map that the handler returns is written out as a JSON body.
        assertEquals("{\"id\":\"3\"}", new String(api.body(), StandardCharsets.UTF_8));
        // Another host gets a null job, so the interceptor does not answer that request.
        assertNull(interceptor.on(new Params(new UrlRequest("http://example.org/api/items/3", "GET"), null)).job());
    }

    private static UrlRequestJob get(AppRequestInterceptor interceptor, String url) {
        return interceptor.on(new Params(new UrlRequest(url, "GET"), null)).job();
    }
}
