/*
 * Mirrors the two blocking send calls of java.net.http.HttpClient: one yields the body as a
 * String, the other uses a caller-chosen body handler.
 */
package de.fenbetia.desktopclient.core.util.http;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public interface HttpClientFacade {

    HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException;

    <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler)
            throws IOException, InterruptedException;
}
