/*
 * One check of a reply.
 */
package de.fenbetia.dc.commons.internal;

@FunctionalInterface
public interface IResponseValidator {

    void validate(byte[] response, ICommunicationJob job) throws IDeviceResponsePolicy.ResponseException;
}
