/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback: answers a
 * request of the scheme it is registered for, either with a UrlRequestJob (intercept) or by letting
 * the request go on unanswered (proceed, where Response.job() is null). Tests may build Params
 * themselves.
 */
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.callback.SyncCallback;
import com.teamdev.jxbrowser.net.UploadData;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

import java.util.Objects;
import java.util.Optional;

public interface InterceptUrlRequestCallback
        extends SyncCallback<InterceptUrlRequestCallback.Params, InterceptUrlRequestCallback.Response> {

    /**
     * @param upload the request body, or null when the request has none
     */
    record Params(UrlRequest urlRequest, UploadData upload) {

        public Optional<UploadData> uploadData() {
            return Optional.ofNullable(upload);
        }

        public UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options) {
            return new UrlRequestJob(options);
        }
    }

    record Response(UrlRequestJob job) {

        public static Response intercept(UrlRequestJob job) {
            return new Response(Objects.requireNonNull(job));
        }

        public static Response proceed() {
            return new Response(null);
        }
    }
}
