/*
 * Holds the API base URL, access token and function key as an immutable JPA embeddable value. The
 * no-argument constructor leaves all three fields as empty strings, and the accessors return the
 * fields unchanged.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials;

import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class HxhCredentials implements Serializable {
    private String apiBaseUrl = "";
    private String accessToken = "";
    private String functionKey = "";

    public HxhCredentials(String apiBaseUrl, String accessToken, String functionKey) {
        this.apiBaseUrl = apiBaseUrl;
        this.accessToken = accessToken;
        this.functionKey = functionKey;
    }

    public HxhCredentials() {
        // required for JPA
    }

    public String apiBaseUrl() {
        return apiBaseUrl;
    }

    public String accessToken() {
        return accessToken;
    }

    public String functionKey() {
        return functionKey;
    }
}
