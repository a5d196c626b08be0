/*
 * A group of API routes. Every ApiRoutes bean is handed to the ApiRouter, which calls register so
 * the group can add its routes.
 */
package de.fenbetia.desktopclient.api;

public interface ApiRoutes {
    void register(ApiRouter router);
}
