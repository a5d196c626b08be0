/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.net.HttpStatus, limited to the statuses the
 * application answers with.
 */
package com.teamdev.jxbrowser.net;

public enum HttpStatus {
    OK(200),
    BAD_REQUEST(400),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    UNPROCESSABLE_ENTITY(422),
    INTERNAL_SERVER_ERROR(500);

    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
