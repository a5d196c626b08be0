/*
 * Handle of an operation started with execAsync: the connection it runs on and the future of its
 * response.
 */
package de.fenbetia.dc.commons.api;

import java.util.concurrent.Future;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommunicationState<T> {

    private final AbstractDeviceConnection connection;
    private Future<T> response;

    public CommunicationState(AbstractDeviceConnection connection) {
        this.connection = connection;
    }
}
