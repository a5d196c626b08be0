/*
 * HttpClientFacade over one shared java.net.http.HttpClient. Redirects are followed except from
 * HTTPS to HTTP; timeouts are set per request by the callers.
 */
package de.fenbetia.desktopclient.core.util.http;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@Singleton
public class JavaHttpClientFacade implements HttpClientFacade {

    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler)
            throws IOException, InterruptedException {
        return httpClient.send(request, responseBodyHandler);
    }
}
