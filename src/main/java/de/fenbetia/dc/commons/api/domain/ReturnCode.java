/*
 * The return code of a stored event, with its kind and whether it carries a measurement and pulse
 * wave data.
 */
package de.fenbetia.dc.commons.api.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(of = "code")
public class ReturnCode {

    public enum TYPE {
        ERROR, USER_ACTION, SOFTWARE_ACTION, UNDEFINED, INVALID
    }

    private int code;
    private String errorCode;
    private String description;
    private TYPE type = TYPE.UNDEFINED;
    private boolean pwaRelated;
    private boolean measurementPresent;
    private boolean pwaError;
}
