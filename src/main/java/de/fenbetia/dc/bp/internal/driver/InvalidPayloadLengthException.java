/*
 * Unchecked exception for a byte payload whose length is not the required size.
 */
package de.fenbetia.dc.bp.internal.driver;

public class InvalidPayloadLengthException extends RuntimeException {
	public InvalidPayloadLengthException(String message) {
		super(message);
	}
}
