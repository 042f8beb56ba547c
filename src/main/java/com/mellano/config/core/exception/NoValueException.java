/*
 * ConfigException subclass with a message-only constructor and a second one that also forwards an
 * exception.
 */
package com.mellano.config.core.exception;

public class NoValueException extends ConfigException {

	private static final long serialVersionUID = -5119622360716739005L;

	public NoValueException(String message) {
		super(message);
	}

	public NoValueException(String message, Exception e) {
		super(message, e);
	}

}
