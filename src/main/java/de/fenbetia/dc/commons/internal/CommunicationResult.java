/*
 * What one command exchange produced: the bytes sent, the bytes received, whether the reply was
 * accepted and the value converted from it.
 */
package de.fenbetia.dc.commons.internal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommunicationResult {

    private byte[] command = new byte[0];
    private byte[] responseBytes = new byte[0];
    private boolean successful;
    private Object convertedResponse;
}
