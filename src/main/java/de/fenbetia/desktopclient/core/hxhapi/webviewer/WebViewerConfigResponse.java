/*
 * Holds the webviewer state the server reports and answers whether it is read-only or editable by
 * comparing that string against two fixed keywords; the comparisons are case-sensitive, so a
 * differently cased value counts as neither.
 */
package de.fenbetia.desktopclient.core.hxhapi.webviewer;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Webviewer configuration as reported by the server. The {@code state} tells whether the webviewer
 * is read-only or editable. A null or unknown {@code state} matches neither keyword.
 */
public record WebViewerConfigResponse(@JsonProperty("state") String state) {

    /** Webviewer state keyword meaning "display only". */
    public static final String STATE_READONLY = "readonly";

    /** Webviewer state keyword meaning "editable by users". */
    public static final String STATE_EDITABLE = "editable";

    /**
     * @return true when the webviewer state is exactly "readonly".
     */
    public boolean isReadonly() {
        // Calling equals on the constant rather than on state makes a null state yield false
        // instead of throwing.
        return STATE_READONLY.equals(state);
    }

    /**
     * @return true when the webviewer state is exactly "editable".
     */
    public boolean isEditable() {
        return STATE_EDITABLE.equals(state);
    }

}
