/*
 * Answers the browser's http and https requests for the application host. Paths under /api/ go to
 * the ApiRouter with the request's method and body, and its response is sent as JSON with the
 * route's status. Every other path is served from the content root, falling back to the shared
 * root, and a path found in neither gets an empty 404. Requests for any other host proceed
 * untouched.
 */
package de.fenbetia.desktopclient.api;

import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.ui.interceptor.ClasspathContentServer;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

public class AppRequestInterceptor implements InterceptUrlRequestCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppRequestInterceptor.class);
    static final String API_PREFIX = "/api/";

    private final String domain;
    private final ClasspathContentServer contentServer;
    private final ApiRouter router;

    /**
     * @param sharedRoot root URL tried when a path is not below contentRoot (may be null)
     */
    public AppRequestInterceptor(String domain, String contentRoot, String sharedRoot, ApiRouter router) {
        this.domain = domain;
        this.contentServer = new ClasspathContentServer(contentRoot, sharedRoot);
        this.router = router;
    }

    @Override
    public Response on(Params params) {
        URI uri = URI.create(params.urlRequest().url());
        if (!domain.equalsIgnoreCase(uri.getHost())) {
            return Response.proceed();
        }
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.startsWith(API_PREFIX)) {
            byte[] body = params.uploadData().map(UploadData::bytes).orElse(null);
            return answer(params, router.route(params.urlRequest().method(), path, body), path);
        }
        try {
            return contentServer.serve(params, path);
        } catch (IOException e) {
            LOGGER.warn("Content not found: {}", path);
            UrlRequestJob job = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(HttpStatus.NOT_FOUND).build());
            job.complete();
            return Response.intercept(job);
        }
    }

    private Response answer(Params params, ApiResponse response, String path) {
        byte[] json;
        try {
            json = ObjectMapperProvider.get().writeValueAsBytes(response.body());
        } catch (JacksonException e) {
            LOGGER.error("Could not write the response of {} as JSON", path, e);
            response = ApiResponse.internalError(ApiRouter.INTERNAL_ERROR);
            json = ObjectMapperProvider.get().writeValueAsBytes(response.body());
        }
        UrlRequestJob job = params.newUrlRequestJob(UrlRequestJob.Options.newBuilder(response.status())
                .addHttpHeader(HttpHeader.of("Content-Type", "application/json"))
                .build());
        job.write(json);
        job.complete();
        return Response.intercept(job);
    }
}
