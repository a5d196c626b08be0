/*
 * Checks a reply with the command's validators and converts it into a value.
 */
package de.fenbetia.dc.commons.internal;

import de.fenbetia.dc.commons.api.exception.CommunicationException;

public interface IDeviceResponsePolicy {

    Object process(ICommand command, byte[] response, ICommunicationJob job) throws ResponseException;

    /**
     * A reply that is not acceptable; the code becomes the code of the CommunicationException when
     * no retry succeeds.
     */
    class ResponseException extends Exception {

        private final CommunicationException.ERROR code;

        public ResponseException(CommunicationException.ERROR code, String message) {
            super(message);
            this.code = code;
        }

        public CommunicationException.ERROR getCode() {
            return code;
        }
    }
}
