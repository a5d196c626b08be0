/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.UrlRequestJob: the response an interceptor
 * writes for a request. Bytes are collected until complete or fail ends the job; writing to, or
 * ending, a job that has already ended throws IllegalStateException, as for a closed request.
 * options, body and isCompleted let tests read the response.
 */
package com.teamdev.jxbrowser.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class UrlRequestJob {

    private final Options options;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean completed;
    private boolean failed;

    public UrlRequestJob(Options options) {
        this.options = options;
    }

    public synchronized void write(byte[] data) {
        checkOpen();
        body.writeBytes(data);
    }

    public synchronized void complete() {
        checkOpen();
        completed = true;
    }

    public synchronized void fail() {
        checkOpen();
        failed = true;
    }

    private void checkOpen() {
        if (completed || failed) {
            throw new IllegalStateException("The URL request job has already ended");
        }
    }

    public Options options() {
        return options;
    }

    public synchronized byte[] body() {
        return body.toByteArray();
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public record Options(HttpStatus httpStatus, List<HttpHeader> httpHeaders) {

        public static Builder newBuilder(HttpStatus httpStatus) {
            return new Builder(httpStatus);
        }

        public static final class Builder {
            private final HttpStatus httpStatus;
            private final List<HttpHeader> httpHeaders = new ArrayList<>();

            private Builder(HttpStatus httpStatus) {
                this.httpStatus = httpStatus;
            }

            public Builder addHttpHeader(HttpHeader httpHeader) {
                httpHeaders.add(httpHeader);
                return this;
            }

            public Options build() {
                return new Options(httpStatus, List.copyOf(httpHeaders));
            }
        }
    }
}
